/*
 * Analyzes and stores one meal entry: an optional vision chat call describes the selected image, a
 * nutrition chat call fed that text is parsed into an estimate, and the completed entry is
 * upserted through the repository. Success and failure each hand off to a helper on the main
 * dispatcher that updates the shared Compose states.
 */
package com.lanrotor.calorieai

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.ai.ImagePayload
import com.lanrotor.calorieai.ai.NutritionParser
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMeal(
    repository: ApiRepository,
    entry: MealEntry,
    parser: NutritionParser,
    selectedImage: MutableState<ImagePayload?>,
    appState: MutableState<AppState>,
    editing: MutableState<MealEntry?>,
    selectedImageBitmap: MutableState<Bitmap?>,
    status: MutableState<String>,
    mealSaveCount: MutableState<Int>,
    busy: MutableState<Boolean>,
    connected: MutableState<Boolean>,
) {
    // Any exception from the chat calls, parsing or upsert is captured here, so the failure branch
    // runs instead of the error propagating.
    runCatching {
        var visionText = ""
        // The vision step runs only when an image is selected and a vision model is set; otherwise
        // visionText stays empty.
        if (selectedImage.value != null && appState.value.settings.visionModel.isNotBlank()) {
            visionText = repository.chat(
                buildVisionBody(
                    appState.value.settings.visionModel,
                    entry.description,
                    entry.measure,
                    selectedImage.value!!,
                ),
            )
        }
        val nutritionJson = repository.chat(
            buildNutritionBody(
                appState.value.settings.taskModel,
                entry.description,
                entry.measure,
                visionText,
            ),
        )
        val estimate = parser.parse(nutritionJson)
        // Editing keeps the edited entry's id, otherwise a random UUID is used; a blank date
        // becomes today's ISO date.
        val newEntry = entry.copy(
            id = editing.value?.id ?: UUID.randomUUID().toString(),
            date = entry.date.ifBlank { LocalDate.now().toString() },
            time = entry.time.ifBlank {
                // A blank time becomes the current local time, for example 09:05.
                LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
            },
            imageIncluded = selectedImage.value != null,
            imageName = selectedImage.value?.name.orEmpty(),
            visionEstimate = visionText,
            estimate = estimate,
        )
        // The entry travels with the upsert result so the success branch can use both.
        Pair(repository.upsertEntry(newEntry), newEntry)
    }.onSuccess { (saved, newEntry) ->
        // upsertEntry returns the current entries together with the trash list
        val (entries, trash) = saved
        withContext(Dispatchers.Main) {
            applyAnalyzedMealState(
                entries,
                trash,
                newEntry,
                appState,
                editing,
                selectedImage,
                selectedImageBitmap,
                status,
                mealSaveCount,
                busy,
            )
        }
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            reportAnalysisError(error, connected, appState, status, busy)
        }
    }
}
