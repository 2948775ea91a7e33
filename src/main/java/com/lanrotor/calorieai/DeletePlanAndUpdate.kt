/*
 * Deletes a plan by id and puts the plan list returned by the repository into appState, with
 * writes made on the main thread.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePlanAndUpdate(
    repo: ApiRepository,
    id: String,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>,
) {
    val result = runCatching { repo.deletePlan(id) }
    result.onSuccess { plans ->
        withContext(Dispatchers.Main) { appState.value = appState.value.copy(plans = plans) }
    }
    result.onFailure { e ->
        withContext(Dispatchers.Main) {
            // Only UnauthorizedException is handled, through handleUnauth; other failures are
            // dropped and the shown plans stay unchanged.
            if (e is UnauthorizedException) handleUnauth(connected, appState)
        }
    }
}
