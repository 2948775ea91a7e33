/*
 * Form for logging a new meal or editing an existing one, with its field values held in Compose
 * state seeded from the entry being edited or from defaults. The date and time pickers are
 * platform dialogs, and the photo choice is a bottom sheet; each is opened by its own boolean
 * flag. Both the analyze button and the manual save button build a MealEntry with buildDraft from
 * the current fields and hand it to the caller. The caller owns the selected image, the status
 * text and the busy flag, which are only displayed here.
 */
package com.lanrotor.calorieai.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.NutritionEstimate
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * The list order sets the order of the meal type chips from left to right; "Breakfast" is also the
 * default for a new entry.
 */
private val MEAL_TYPES = listOf("Breakfast", "Lunch", "Dinner", "Snack", "Other")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogMealScreen(
    editing: MealEntry?,
    selectedImageName: String,
    selectedImageBitmap: Bitmap?,
    status: String,
    busy: Boolean,
    onPickImage: () -> Unit,
    onTakePhoto: () -> Unit,
    onAnalyze: (MealEntry) -> Unit,
    onSaveManualEdit: (MealEntry) -> Unit,
    onCancelEdit: () -> Unit,
) {
    Page {
        // Keying on editing?.id resets every form field whenever the edited entry changes,
        // including a switch back to null for a new entry. The three flags below are not keyed, so
        // an open dialog or sheet stays open across that switch.
        var date by remember(editing?.id) { mutableStateOf(editing?.date ?: LocalDate.now().toString()) }
        var time by remember(editing?.id) { mutableStateOf(editing?.time ?: LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))) }
        var mealType by remember(editing?.id) { mutableStateOf(editing?.mealType ?: "Breakfast") }
        var description by remember(editing?.id) { mutableStateOf(editing?.description ?: "") }
        var measure by remember(editing?.id) { mutableStateOf(editing?.measure ?: "") }
        // A new entry starts from an empty NutritionEstimate(); only the edit section below lets
        // the user change it directly.
        var estimate by remember(editing?.id) { mutableStateOf(editing?.estimate ?: NutritionEstimate()) }
        var showImageSheet by remember { mutableStateOf(false) }
        var showDatePicker by remember { mutableStateOf(false) }
        var showTimePicker by remember { mutableStateOf(false) }
        val context = LocalContext.current

        if (showDatePicker) {
            val cal = Calendar.getInstance()
            // If the date text does not parse as an ISO date, the calendar keeps today's date.
            // Calendar months are zero-based, so month 3 is passed as 2, and the callback's m + 1
            // turns it back into "03".
            runCatching { val d = LocalDate.parse(date); cal.set(d.year, d.monthValue - 1, d.dayOfMonth) }
            // The effect runs once while showDatePicker stays true. Any close of the dialog clears
            // the flag, which removes the effect. onDispose also closes the dialog if this screen
            // leaves composition while it is open.
            DisposableEffect(Unit) {
                val dialog = DatePickerDialog(context, { _, y, m, d ->
                    date = "%04d-%02d-%02d".format(y, m + 1, d)
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                dialog.setOnDismissListener { showDatePicker = false }
                dialog.show()
                onDispose { dialog.dismiss() }
            }
        }
        if (showTimePicker) {
            // Hour and minute fall back to the current time independently, so the text "7" opens
            // at hour 7 with the current minute.
            val h = time.split(":").getOrNull(0)?.toIntOrNull() ?: LocalTime.now().hour
            val m = time.split(":").getOrNull(1)?.toIntOrNull() ?: LocalTime.now().minute
            DisposableEffect(Unit) {
                // The true argument gives a 24-hour picker, matching the "HH:mm" text; a pick of 9
                // and 5 is stored as "09:05".
                val dialog = TimePickerDialog(context, { _, hh, mm ->
                    time = "%02d:%02d".format(hh, mm)
                }, h, m, true)
                dialog.setOnDismissListener { showTimePicker = false }
                dialog.show()
                onDispose { dialog.dismiss() }
            }
        }

        if (showImageSheet) {
            ModalBottomSheet(onDismissRequest = { showImageSheet = false }) {
                Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Meal photo", style = MaterialTheme.typography.titleMedium)
                    // Each option closes the sheet before calling the caller's handler, and Cancel
                    // only closes it.
                    Button(onClick = { showImageSheet = false; onTakePhoto() }, modifier = Modifier.fillMaxWidth()) { Text("Take photo") }
                    OutlinedButton(onClick = { showImageSheet = false; onPickImage() }, modifier = Modifier.fillMaxWidth()) { Text("Choose image") }
                    OutlinedButton(onClick = { showImageSheet = false }, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
                }
            }
        }

        SectionCard(title = "Meal details") {
            InputRow {
                PickerButton(date, "Date", modifier = Modifier.weight(1f)) { showDatePicker = true }
                PickerButton(time, "Time", modifier = Modifier.weight(1f)) { showTimePicker = true }
            }
            // The menu box is never expanded and the field is read-only, so the field only shows
            // the current meal type; the chips below are what change it.
            ExposedDropdownMenuBox(expanded = false, onExpandedChange = {}) {
                TextField(mealType, {}, readOnly = true, label = { Text("Meal type") }, singleLine = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(false) }, colors = ExposedDropdownMenuDefaults.textFieldColors(), modifier = Modifier.menuAnchor().fillMaxWidth())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Exactly one chip is selected when mealType matches a list entry; an edited entry
                // with some other type shows no chip selected until one is tapped.
                MEAL_TYPES.forEach { type -> FilterChip(selected = mealType == type, onClick = { mealType = type }, label = { Text(type) }) }
            }
            OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("Describe the meal, or attach a photo") }, minLines = 3)
            OutlinedTextField(value = measure, onValueChange = { measure = it }, label = { Text("Amount / measure, e.g. 1 plate, 2 eggs") }, singleLine = true)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(tonalElevation = 1.dp, shape = RoundedCornerShape(10.dp)) {
                    OutlinedButton(onClick = { showImageSheet = true }, enabled = !busy) { Text("Add photo", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 4.dp)) }
                }
                if (selectedImageName.isNotBlank()) {
                    // The name is tinted with the primary color only once a bitmap is present; a
                    // name without a bitmap uses the default color.
                    Text(selectedImageName, style = MaterialTheme.typography.labelSmall, color = if (selectedImageBitmap != null) MaterialTheme.colorScheme.primary else Color.Unspecified)
                }
            }

            if (selectedImageBitmap != null) {
                MealImage(selectedImageBitmap, modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp))
            }

            // The draft carries the current estimate, so a new entry is analyzed with an empty id
            // and no image fields, and the caller decides how to fill them. While busy is set,
            // this button and the photo button are disabled, and the label reads "Working".
            Button(onClick = { onAnalyze(buildDraft(editing, date, time, mealType, description, measure, estimate)) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (busy) "Working" else if (editing == null) "Save and analyze" else "Analyze again and save changes")
            }

            if (status.isNotBlank()) {
                Text(status, style = MaterialTheme.typography.bodySmall)
            }
        }

        // The manual edit section exists only for an existing entry. Estimate changes stay in
        // local state until "Save changes" passes a fresh draft. Cancel only calls onCancelEdit
        // and passes none of the edited values.
        if (editing != null) {
            SectionCard(title = "Edit estimate") {
                EstimateEditor(estimate, { estimate = it })
                Button(onClick = { onSaveManualEdit(buildDraft(editing, date, time, mealType, description, measure, estimate)) }, modifier = Modifier.fillMaxWidth()) { Text("Save changes") }
                OutlinedButton(onClick = onCancelEdit, modifier = Modifier.fillMaxWidth()) { Text("Cancel") }
            }
        }
    }
}

// Keeps the edited entry's id and image data; a new entry gets empty values for them.
private fun buildDraft(
    editing: MealEntry?,
    date: String,
    time: String,
    mealType: String,
    description: String,
    measure: String,
    estimate: NutritionEstimate,
) = MealEntry(id = editing?.id ?: "", date = date, time = time, mealType = mealType, description = description, measure = measure, imageIncluded = editing?.imageIncluded ?: false, imageName = editing?.imageName ?: "", visionEstimate = editing?.visionEstimate ?: "", estimate = estimate)
