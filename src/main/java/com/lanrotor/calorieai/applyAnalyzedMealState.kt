package com.lanrotor.calorieai

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry

// Success path of an analysis: show the reconciled log, reset the composer,
// report the saved meal and clear busy.
fun applyAnalyzedMealState(
    entries: List<MealEntry>,
    trash: List<MealEntry>,
    meal: MealEntry,
    appState: MutableState<AppState>,
    editing: MutableState<MealEntry?>,
    selectedImage: MutableState<ImagePayload?>,
    selectedImageBitmap: MutableState<Bitmap?>,
    status: MutableState<String>,
    mealSaveCount: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    // Both lists come from the repository and replace local state wholesale.
    appState.value = appState.value.copy(entries = entries, trash = trash)
    editing.value = null
    selectedImage.value = null
    selectedImageBitmap.value = null
    // For example, "Saved. Salad · 350 kcal" for mealName Salad and calories 350.
    status.value = "Saved. ${meal.estimate.mealName} · ${meal.estimate.calories} kcal"
    // Counter that signals a completed save.
    mealSaveCount.value += 1
    // Busy is cleared last, after the log and composer are already reset.
    busy.value = false
}
