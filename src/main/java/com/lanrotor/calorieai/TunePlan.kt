/*
 * Revises an existing plan by sending its content, the user's note and recent meals to the chat
 * endpoint, then saves the reply as a new plan linked to planId. On success, the returned plan
 * list replaces the plans in app state. On failure, the code either calls the unauthorized handler
 * or shows the error message. Both paths clear the busy flag on the main dispatcher.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.Plan
import com.lanrotor.calorieai.data.UnauthorizedException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun tunePlan(
    repository: ApiRepository,
    currentPlan: Plan,
    note: String,
    planId: String,
    appState: MutableState<AppState>,
    planStatus: MutableState<String>,
    planBusy: MutableState<Boolean>,
    connected: MutableState<Boolean>
) {
    val result = runCatching {
        // Fifteen recent entries are sent here, compared with ten when generating a fresh plan.
        val meals = appState.value.entries.takeLast(15).joinToString("; ") { "${it.date} ${it.mealType}: ${it.estimate.mealName}, ${it.estimate.calories} kcal" }
        val body = buildTuneBody(appState.value.settings.taskModel, currentPlan.content, note, meals.ifBlank { "none logged yet" })
        val content = repository.chat(body)
        // Next version after the highest existing one; 2 when there are no plans yet
        val newVersion = (appState.value.plans.plans.maxOfOrNull { it.version } ?: 1) + 1
        // With a highest version of 3, the saved plan gets version 4 and the title "Updated plan
        // 4"; the result of this call becomes the plan list applied on success.
        repository.savePlan(
            Plan(
                UUID.randomUUID().toString(), "Updated plan $newVersion",
                newVersion, content, Instant.now().toString(), planId
            )
        )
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
