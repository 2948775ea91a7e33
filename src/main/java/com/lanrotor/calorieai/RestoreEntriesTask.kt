/*
 * Restores one entry by id, then updates entries and trash or reports the failure, both on the
 * main thread.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreEntriesTask(
    repo: ApiRepository,
    id: String,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>
) {
    runCatching { repo.restoreEntry(id) }.onSuccess { (entries, trash) ->
        withContext(Dispatchers.Main) {
            refreshUpdateState(entries, trash, appState)
        }
    }.onFailure { e ->
        withContext(Dispatchers.Main) {
            refreshHandleError(e, connected, appState)
        }
    }
}
