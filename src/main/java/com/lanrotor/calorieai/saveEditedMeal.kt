package com.lanrotor.calorieai

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Persist an edit made to an existing entry via ApiRepository.upsertEntry.
// The resulting state changes are applied on the main thread: on success the
// reconciled log replaces the current one and edit state is cleared; on failure
// the error is reported.
suspend fun saveEditedMeal(
    repo: ApiRepository,
    updated: MealEntry,
    appState: MutableState<AppState>,
    editing: MutableState<MealEntry?>,
    selectedImage: MutableState<ImagePayload?>,
    selectedImageBitmap: MutableState<Bitmap?>,
    status: MutableState<String>,
    mealSaveCount: MutableState<Int>,
    connected: MutableState<Boolean>,
) {
    // Any Throwable thrown by upsertEntry becomes the failure path. On success the result
    // destructures into the reconciled entries and trash lists.
    runCatching { repo.upsertEntry(updated) }
        .onSuccess { (entries, trash) ->
            withContext(Dispatchers.Main) {
                // State writes are switched to the main thread. The onSuccess and onFailure
                // lambdas are inline, so withContext may be called inside them.
                applyUpdatedMealState(
                    entries, trash,
                    appState, editing, selectedImage, selectedImageBitmap,
                    status, mealSaveCount,
                )
            }
        }
        .onFailure { err ->
            withContext(Dispatchers.Main) {
                // Only failures reach here. Nothing in this function rethrows them.
                reportMealSaveError(err, connected, appState, status)
            }
        }
}
