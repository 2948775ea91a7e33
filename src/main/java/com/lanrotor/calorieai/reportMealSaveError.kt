package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException

// Failure path of an edit save: an unauthorized error is handed to
// handleUnauth; anything else surfaces on the status line.
fun reportMealSaveError(
    e: Throwable,
    connected: MutableState<Boolean>,
    appState: MutableState<AppState>,
    status: MutableState<String>,
) {
    // An unauthorized error leaves status untouched. A null message renders as "Save failed:
    // null".
    if (e is UnauthorizedException) handleUnauth(connected, appState) else status.value = "Save failed: ${e.message}"
}
