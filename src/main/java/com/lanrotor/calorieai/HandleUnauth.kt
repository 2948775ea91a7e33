package com.lanrotor.calorieai

import androidx.compose.runtime.MutableState
import com.lanrotor.calorieai.data.AppState

/**
 * The server refused the session: back to the connect screen, with the loaded state cleared.
 */
fun handleUnauth(connected: MutableState<Boolean>, appState: MutableState<AppState>) {
    appState.value = AppState()
    connected.value = false
}
