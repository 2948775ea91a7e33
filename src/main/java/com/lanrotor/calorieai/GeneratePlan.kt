/*
 * Asks the chat endpoint for a new plan based on recent meals, saves it and puts the returned plan
 * list into the app state. All network work runs inside runCatching. Each outcome is written back
 * on the main dispatcher, and both paths clear the busy flag.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.Plan
import com.lanrotor.calorieai.data.ServerSettings
import com.lanrotor.calorieai.data.UnauthorizedException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generatePlan(
    repository: ApiRepository,
    settings: ServerSettings,
    appState: MutableState<AppState>,
    planStatus: MutableState<String>,
    planBusy: MutableState<Boolean>,
    connected: MutableState<Boolean>
) {
    val result = runCatching {
        // Only the last ten entries are sent, each shown as date, meal type, name and calories,
        // joined with semicolons.
        val meals = appState.value.entries.takeLast(10).joinToString("; ") { "${it.date} ${it.mealType}: ${it.estimate.mealName}, ${it.estimate.calories} kcal" }
        val body = buildPlanBody(settings.taskModel, settings, meals.ifBlank { "none logged yet" })
        val content = repository.chat(body)
        // Title and version both use the stored plan count plus one, so with three plans the new
        // one is Plan 4, version 4.
        repository.savePlan(Plan(UUID.randomUUID().toString(), "Plan ${appState.value.plans.plans.size + 1}", appState.value.plans.plans.size + 1, content, Instant.now().toString()))
    }
    result.onSuccess { plans ->
        withContext(Dispatchers.Main) {
            appState.value = appState.value.copy(plans = plans)
            planStatus.value = "Plan updated."
            planBusy.value = false
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            if (error is UnauthorizedException) handleUnauth(connected, appState) else planStatus.value = "Error: ${error.message}"
            planBusy.value = false
        }
    }
}
