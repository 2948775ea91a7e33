package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.UnauthorizedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearTrashAndUpdate(
    repo: ApiRepository,
    appStateDelegate: MutableState<AppState>,
    connectedDelegate: MutableState<Boolean>
) {
    // Entries and trash both come from the reply and are written together on Main. Errors other
    // than UnauthorizedException are dropped without touching state.
    runCatching { repo.clearTrash() }.fold(
        onSuccess = { (entries, trash) ->
            withContext(Dispatchers.Main) { appStateDelegate.value = appStateDelegate.value.copy(entries = entries, trash = trash) }
        },
        onFailure = { e ->
            withContext(Dispatchers.Main) {
                if (e is UnauthorizedException) handleUnauth(connectedDelegate, appStateDelegate)
            }
        }
    )
}
