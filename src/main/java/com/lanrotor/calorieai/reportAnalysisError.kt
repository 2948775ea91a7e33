package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException

// Failure path of an analysis: an unauthorized error is handed to
// handleUnauth; anything else surfaces on the status line. Always clears busy.
fun reportAnalysisError(
    e: Throwable,
    connected: MutableState<Boolean>,
    appState: MutableState<AppState>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // A null message renders as "Analysis failed: null".
    if (e is UnauthorizedException) handleUnauth(connected, appState) else status.value = "Analysis failed: ${e.message}"
    // This runs on both branches, including unauthorized.
    busy.value = false
}
