/*
 * Finishes a successful sync by publishing the new app state, then clearing the syncing flag.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState

internal suspend fun syncStateSuccess(
    newState: AppState,
    appState: MutableState<AppState>,
    syncing: MutableState<Boolean>,
) {
    appState.value = newState
    syncing.value = false
}
