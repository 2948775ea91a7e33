package com.lanrotor.calorieai.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.NutritionEstimate
import java.util.Locale

/**
 * Rounds to a whole number for display: 12.6 gives "13".
 */
fun Double.fmt0(): String = String.format(Locale.US, "%.0f", this)

fun Int.fmt0(): String = toDouble().fmt0()

@Composable
fun StatTile(label: String, value: String, modifier: Modifier = Modifier) {
    Card(modifier) {
        Column(Modifier.padding(14.dp)) {
            Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
fun MealCard(entry: MealEntry) {
    val estimate = entry.estimate
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(estimate.mealName, fontWeight = FontWeight.Bold)
            Text("${entry.date} ${entry.time} · ${entry.mealType}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("P ${estimate.proteinGrams} g · C ${estimate.carbsGrams} g · F ${estimate.fatGrams} g", fontSize = 12.sp)
        }
        Text("${estimate.calories.fmt0()} kcal", fontWeight = FontWeight.Bold)
    }
}

@Composable
fun InputRow(content: @Composable RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)

@Composable
fun PickerButton(value: String, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier) { Text("$label: $value") }
}

@Composable
fun MealImage(bitmap: Bitmap, modifier: Modifier = Modifier) {
    Image(bitmap.asImageBitmap(), contentDescription = "Meal photo", modifier = modifier, contentScale = ContentScale.Crop)
}

/**
 * Edits the estimate's name and each of its numbers; every change hands on a whole new estimate.
 */
@Composable
fun EstimateEditor(estimate: NutritionEstimate, onChange: (NutritionEstimate) -> Unit) {
    OutlinedTextField(estimate.mealName, { onChange(estimate.copy(mealName = it)) }, label = { Text("Meal name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    InputRow {
        NumberField("Calories", estimate.calories.toDouble(), Modifier.weight(1f)) { onChange(estimate.copy(calories = it.toInt())) }
        NumberField("Protein g", estimate.proteinGrams.toDouble(), Modifier.weight(1f)) { onChange(estimate.copy(proteinGrams = it.toInt())) }
    }
    InputRow {
        NumberField("Carbs g", estimate.carbsGrams.toDouble(), Modifier.weight(1f)) { onChange(estimate.copy(carbsGrams = it.toInt())) }
        NumberField("Fat g", estimate.fatGrams.toDouble(), Modifier.weight(1f)) { onChange(estimate.copy(fatGrams = it.toInt())) }
    }
    InputRow {
        NumberField("Fruit servings", estimate.fruitServings, Modifier.weight(1f)) { onChange(estimate.copy(fruitServings = it)) }
        NumberField("Vegetable servings", estimate.vegetableServings, Modifier.weight(1f)) { onChange(estimate.copy(vegetableServings = it)) }
    }
}

@Composable
private fun NumberField(label: String, value: Double, modifier: Modifier, onChange: (Double) -> Unit) {
    var text by remember { mutableStateOf("") }
    // What was typed stays while it still reads as the value, so "0." can go on to "0.5".
    if (text.toDoubleOrNull() != value) text = if (value.isNaN()) "" else value.toString().removeSuffix(".0")
    OutlinedTextField(
        text,
        { text = it; onChange(it.toDoubleOrNull() ?: 0.0) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = modifier
    )
}
