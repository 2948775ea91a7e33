/*
 * Sends a failure to the unauthorized handler on the main dispatcher only when it is an
 * UnauthorizedException; other errors are ignored here.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleUnauthorizedFailure(error: Throwable, connected: MutableState<Boolean>, appState: MutableState<AppState>) {
    withContext(Dispatchers.Main) {
        if (error is UnauthorizedException) {
            handleUnauth(connected, appState)
        }
    }
}
