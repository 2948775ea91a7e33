package com.lanrotor.calorieai.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanrotor.calorieai.data.MealEntry

/**
 * Every logged meal, newest first, each to edit or to select for the trash; then the trash, each
 * entry to restore, and a button that empties it.
 */
@Composable
fun HistoryScreen(
    entries: List<MealEntry>,
    trash: List<MealEntry>,
    onEdit: (MealEntry) -> Unit,
    onMoveToTrash: (Set<String>) -> Unit,
    onRestore: (String) -> Unit,
    onClearTrash: () -> Unit,
) = Page {
    var selected by remember { mutableStateOf(emptySet<String>()) }
    SectionCard("Meals") {
        if (entries.isEmpty()) Text("No meals logged yet.")
        entries.sortedWith(compareByDescending<MealEntry> { it.date }.thenByDescending { it.time }).forEach { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(entry.id in selected, { selected = if (it) selected + entry.id else selected - entry.id })
                Box(Modifier.weight(1f)) { MealCard(entry) }
                TextButton(onClick = { onEdit(entry) }) { Text("Edit") }
            }
        }
        if (selected.isNotEmpty()) {
            Button(onClick = { onMoveToTrash(selected); selected = emptySet() }, modifier = Modifier.fillMaxWidth()) {
                Text("Move ${selected.size} to trash")
            }
        }
    }
    if (trash.isNotEmpty()) {
        SectionCard("Trash") {
            trash.forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { MealCard(entry) }
                    TextButton(onClick = { onRestore(entry.id) }) { Text("Restore") }
                }
            }
            OutlinedButton(
                onClick = onClearTrash,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Clear trash") }
        }
    }
}
