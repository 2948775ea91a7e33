/*
 * Logs in through the repository and reports the result through Compose state. On success the
 * returned cookie is saved with the URL before the flags change on the main thread.
 */
package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.ApiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectToServer(
    repo: ApiRepository,
    url: String,
    user: String,
    pass: String,
    connecting: MutableState<Boolean>,
    connected: MutableState<Boolean>,
    connectError: MutableState<String>,
) {
    // runCatching turns any exception from login into a failure result, so an error is shown in
    // connectError rather than propagating to the caller.
    val result = runCatching { repo.login(url, user, pass) }
    result.onSuccess { cookie ->
        repo.saveConfig(url, cookie)
        withContext(Dispatchers.Main) {
            connecting.value = false
            connected.value = true
        }
    }
    result.onFailure { e ->
        withContext(Dispatchers.Main) {
            connecting.value = false
            // An exception without a message falls back to the fixed text, so the error string is
            // never null.
            connectError.value = e.message ?: "Connection failed"
        }
    }
}
