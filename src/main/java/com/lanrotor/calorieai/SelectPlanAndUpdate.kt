/*
 * Selects a plan by id and swaps the plan list in appState for the one the repository returns,
 * with the state written on the main thread.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectPlanAndUpdate(
    repo: ApiRepository,
    id: String,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>,
) {
    val result = runCatching { repo.selectPlan(id) }
    result.onSuccess { plans ->
        withContext(Dispatchers.Main) {
            // copy keeps all other AppState fields and replaces only plans.
            appState.value = appState.value.copy(plans = plans)
        }
    }
    result.onFailure { e ->
        withContext(Dispatchers.Main) {
            // Only an auth failure reaches handleUnauth; any other error is ignored and the
            // current plans stay.
            if (e is UnauthorizedException) handleUnauth(connected, appState)
        }
    }
}
