/*
 * Routes a refresh failure: only an UnauthorizedException reaches handleUnauth, and every other
 * error is ignored.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException

suspend fun refreshHandleError(
    e: Throwable,
    connected: MutableState<Boolean>,
    appState: MutableState<AppState>
) {
    if (e is UnauthorizedException) handleUnauth(connected, appState)
}
