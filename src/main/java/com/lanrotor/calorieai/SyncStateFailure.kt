/*
 * Finishes a failed sync: only an UnauthorizedException is passed to handleUnauth, and the syncing
 * flag is cleared in every case.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException

internal suspend fun syncStateFailure(
    error: Throwable,
    connected: MutableState<Boolean>,
    appState: MutableState<AppState>,
    syncing: MutableState<Boolean>,
) {
    if (error is UnauthorizedException) {
        handleUnauth(connected, appState)
    }
    // Runs for any error type, after the unauthorized branch completes.
    syncing.value = false
}
