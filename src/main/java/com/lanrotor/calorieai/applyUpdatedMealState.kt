package com.lanrotor.calorieai

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry

// Success path of an edit save: show the reconciled log, drop out of edit mode,
// and bump mealSaveCount to signal the completed save.
fun applyUpdatedMealState(
    entries: List<MealEntry>,
    trash: List<MealEntry>,
    appState: MutableState<AppState>,
    editing: MutableState<MealEntry?>,
    selectedImage: MutableState<ImagePayload?>,
    selectedImageBitmap: MutableState<Bitmap?>,
    status: MutableState<String>,
    mealSaveCount: MutableState<Int>,
) {
    // Entries and trash are both replaced with the repository's lists, not merged with local ones.
    appState.value = appState.value.copy(entries = entries, trash = trash)
    // Exit edit mode and clear the staged photo.
    editing.value = null
    selectedImage.value = null
    selectedImageBitmap.value = null
    status.value = "Meal updated."
    // This increments only after every other field is reset, so observers see the finished state.
    mealSaveCount.value += 1
}
