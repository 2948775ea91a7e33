/*
 * Saves edited server settings through the repository and puts the settings returned by
 * saveSettings into app state, switching to the main thread for any state change.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.ServerSettings
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveSettingsTask(
    repo: ApiRepository,
    updated: ServerSettings,
    appState: MutableState<AppState>,
    connected: MutableState<Boolean>
) {
    runCatching { repo.saveSettings(updated) }
        .onSuccess { savedSettings ->
            withContext(Dispatchers.Main) {
                appState.value =
                    appState.value.copy(settings = savedSettings)
            }
        }
        .onFailure { e ->
            withContext(Dispatchers.Main) {
                // Only unauthorized errors get a response, through handleUnauth; other failures
                // change nothing here.
                if (e is UnauthorizedException) handleUnauth(connected, appState)
            }
        }
}
