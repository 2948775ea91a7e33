/*
 * Stores generated plans in app state, posts a success status and clears the busy flag, ending a
 * plan request.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.PlansState

fun applyPlanResult(
    plans: PlansState,
    appState: MutableState<AppState>,
    planStatus: MutableState<String>,
    planBusy: MutableState<Boolean>
) {
    appState.value = appState.value.copy(plans = plans)
    planStatus.value = "Plan generated."
    planBusy.value = false
}
