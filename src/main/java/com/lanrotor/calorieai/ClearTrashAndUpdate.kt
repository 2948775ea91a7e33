/*
 * Asks the repository to clear the trash, then copies the returned entries and trash lists into
 * the shared app state on the main thread. An unauthorized failure is passed to handleUnauth.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearTrashAndUpdate(
    repo: ApiRepository,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>
) {
    runCatching { repo.clearTrash() }.fold(
        onSuccess = { (entries, trash) ->
            withContext(Dispatchers.Main) { appState.value = appState.value.copy(entries = entries, trash = trash) }
        },
        onFailure = { e ->
            withContext(Dispatchers.Main) {
                // Any other failure is dropped, so the app state stays as it was.
                if (e is UnauthorizedException) handleUnauth(connected, appState)
            }
        }
    )
}
