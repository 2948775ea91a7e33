/*
 * Ends a failed plan request: an unauthorized error goes to handleUnauth, any other error becomes
 * a status message, and in both cases the busy flag is cleared.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException

fun handlePlanError(
    e: Throwable,
    connected: MutableState<Boolean>,
    appState: MutableState<AppState>,
    planStatus: MutableState<String>,
    planBusy: MutableState<Boolean>
) {
    if (e is UnauthorizedException) handleUnauth(
        connected,
        appState
    ) else planStatus.value =
        "Error: ${e.message}"
    planBusy.value = false
}
