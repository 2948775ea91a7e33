package com.lanrotor.calorieai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanrotor.calorieai.data.ServerSettings
import kotlinx.coroutines.delay

/**
 * The profile fields edit the draft; Save hands the whole draft on and sets the status line.
 */
@Composable
internal fun ColumnScope.SettingsProfileContent(
    draft: MutableState<ServerSettings>,
    onSettingsChange: (ServerSettings) -> Unit,
    status: MutableState<String>,
) {
  val settings = draft.value
  InputRow {
    ProfileField("Height (cm)", settings.heightCm, Modifier.weight(1f)) { draft.value = settings.copy(heightCm = it) }
    ProfileField("Weight (kg)", settings.weightKg, Modifier.weight(1f)) { draft.value = settings.copy(weightKg = it) }
  }
  InputRow {
    ProfileField("Target weight (kg)", settings.targetWeightKg, Modifier.weight(1f)) { draft.value = settings.copy(targetWeightKg = it) }
    ProfileField("Daily kcal target", settings.calorieTarget, Modifier.weight(1f)) { draft.value = settings.copy(calorieTarget = it) }
  }
  Text("Activity level", style = MaterialTheme.typography.labelMedium)
  Choices(ACTIVITY_LEVELS, settings.activityLevel) { draft.value = settings.copy(activityLevel = it) }
  Text("Pace", style = MaterialTheme.typography.labelMedium)
  Choices(PACE_OPTIONS, settings.pace) { draft.value = settings.copy(pace = it) }
  Button(
      onClick = {
        onSettingsChange(draft.value)
        status.value = "Profile saved."
      },
      modifier = Modifier.fillMaxWidth(),
  ) {
    Text("Save")
  }
  if (status.value.isNotBlank()) {
    Text(status.value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
  }
}

/**
 * Clears a shown status after three seconds.
 */
internal suspend fun clearStatusAfterDelay(status: MutableState<String>) {
  if (status.value.isBlank()) return
  delay(3_000)
  status.value = ""
}

@Composable
private fun ProfileField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
  OutlinedTextField(
      value,
      onChange,
      label = { Text(label) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
      modifier = modifier,
  )
}

@Composable
private fun Choices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    options.forEach { option -> FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) }) }
  }
}
