/*
 * Shows which server the app is connected to and notes that AI models and keys are set up there.
 * It also offers a full-width outlined Disconnect button whose text uses the theme's error colour.
 */
package com.lanrotor.calorieai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun ColumnScope.SettingsConnectionContent(serverUrl: String, onDisconnect: () -> Unit) {
  Text(
      "Connected to ${serverUrl}",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
  )
  Text(
      "AI models and API keys are configured on the server.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
  )
  // The click goes straight to onDisconnect with no confirmation step, so the caller alone decides
  // what disconnecting does.
  OutlinedButton(
      onClick = onDisconnect,
      modifier = Modifier.fillMaxWidth(),
      colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
  ) {
    Text("Disconnect")
  }
}
