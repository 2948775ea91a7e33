/*
 * Lays out the settings page as a Profile card and a Server card. The Profile card edits a draft
 * copy of the server settings and can report changes through onSettingsChange. It shares a status
 * message with this screen, and each new message starts clearStatusAfterDelay.
 */
package com.lanrotor.calorieai.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.lanrotor.calorieai.data.ServerSettings

internal val ACTIVITY_LEVELS: List<String> = listOf("Low", "Moderate", "High")
internal val PACE_OPTIONS: List<String> = listOf("Gentle", "Steady", "Aggressive")

@Composable
fun SettingsScreen(
  settings: ServerSettings,
  serverUrl: String,
  onSettingsChange: (ServerSettings) -> Unit,
  onDisconnect: () -> Unit,
) {
  Page {
    // Editable copy of the settings, reset whenever the incoming settings change
    val draft: MutableState<ServerSettings> = remember(settings) { mutableStateOf(settings) }
    // Unlike the draft, the status has no key, so it survives a change of incoming settings.
    val status: MutableState<String> = remember { mutableStateOf("") }
    // The effect is keyed on the status text, so a new message cancels the pending clear and
    // starts a fresh one. Setting the same text again does not restart it.
    LaunchedEffect(status.value) {
      clearStatusAfterDelay(status)
    }
    SectionCard("Profile") {
      SettingsProfileContent(draft, onSettingsChange, status)
    }
    SectionCard("Server") {
      SettingsConnectionContent(serverUrl, onDisconnect)
    }
  }
}
