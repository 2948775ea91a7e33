/*
 * Replaces the plans in the shared app state, switching to the main dispatcher so the state write
 * happens on the UI thread.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.PlansState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyPlans(plans: PlansState, appState: MutableState<AppState>) {
    withContext(Dispatchers.Main) {
        appState.value = appState.value.copy(plans = plans)
    }
}
