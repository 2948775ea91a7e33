package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry

suspend fun refreshUpdateState(
    entries: List<MealEntry>,
    trash: List<MealEntry>,
    appStateDelegate: MutableState<AppState>
) {
    // This write runs on the caller's dispatcher, with no switch to Main.
    appStateDelegate.value = appStateDelegate.value.copy(entries = entries, trash = trash)
}
