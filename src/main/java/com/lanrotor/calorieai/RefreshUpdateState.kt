/*
 * Replaces entries and trash in the app state with one copy. Unlike the other update helpers, it
 * does not switch to the main thread itself.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry

suspend fun refreshUpdateState(
    entries: List<MealEntry>,
    trash: List<MealEntry>,
    appState: MutableState<AppState>
) {
    appState.value = appState.value.copy(entries = entries, trash = trash)
}
