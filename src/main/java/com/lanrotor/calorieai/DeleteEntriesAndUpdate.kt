/*
 * Deletes the given entry ids through the repository. On success it replaces both the entries and
 * trash lists in the app state on the main thread, because the call returns both.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteEntriesAndUpdate(
    repo: ApiRepository,
    ids: Set<String>,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>
) {
    // The set is turned into a list for the call, so no id is sent twice; an empty set is still
    // sent.
    runCatching { repo.deleteEntries(ids.toList()) }.fold(
        onSuccess = { (entries, trash) ->
            withContext(Dispatchers.Main) { appState.value = appState.value.copy(entries = entries, trash = trash) }
        },
        onFailure = { e ->
            withContext(Dispatchers.Main) {
                if (e is UnauthorizedException) handleUnauth(connected, appState)
            }
        }
    )
}
