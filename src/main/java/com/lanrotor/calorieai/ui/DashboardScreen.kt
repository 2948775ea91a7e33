/*
 * Builds the dashboard page from the full meal list. Today's totals and a seven-day series come
 * from MealStats, and the calorie target string in ServerSettings decides whether the goal card is
 * shown. Sections render top to bottom inside Page: a headline card, two stat tiles, optional goal
 * and macro cards, then either today's meals or a log button that calls onLog, and finally an
 * optional weekly bar chart. Both the totals and the meal filter match on
 * LocalDate.now().toString(), the ISO yyyy-MM-dd form, so entry dates must be stored in that same
 * format to be counted.
 */
package com.lanrotor.calorieai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.MealStats
import com.lanrotor.calorieai.data.ServerSettings
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun DashboardScreen(entries: List<MealEntry>, settings: ServerSettings, onLog: () -> Unit) = Page {
    val today = MealStats.totalsForDate(entries, LocalDate.now().toString())
    val week = MealStats.lastSevenDays(entries)
    // Integer division truncates, so 10000 kcal over 7 days shows 1428. The empty check avoids
    // dividing by zero.
    val avgKcal = if (week.isEmpty()) 0 else week.sumOf { it.calories } / week.size
    // Combined macro grams are the divisor for each macro bar, so the check further down keeps
    // that division away from zero.
    val totalMacros = today.protein + today.carbs + today.fat
    // A blank or non-numeric target becomes 0, which hides the goal card.
    val calorieGoal = settings.calorieTarget.toIntOrNull() ?: 0
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)) {
        Column(Modifier.padding(18.dp)) {
            Text("Today", color = MaterialTheme.colorScheme.onPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("${today.calories.fmt0()} kcal", color = MaterialTheme.colorScheme.onPrimary, fontSize = 46.sp, fontWeight = FontWeight.Black)
            Text("${today.meals} meals logged", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = .8f), fontSize = 12.sp)
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        StatTile("Meals today", today.meals.toString(), Modifier.weight(1f))
        StatTile("7-day avg", "$avgKcal kcal", Modifier.weight(1f))
    }
    if (calorieGoal > 0) {
        SectionCard("Daily calorie goal") {
            // The fill is clamped, but the label below is not. For example, 2500 of a 2000 goal
            // fills the bar, turns it red and prints 125%.
            val pct = (today.calories.toDouble() / calorieGoal).coerceIn(0.0, 1.0).toFloat()
            LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth().height(12.dp), color = if (today.calories > calorieGoal) Color(0xFFEF4444) else MaterialTheme.colorScheme.primary, trackColor = Color(0xFFE5E7EB))
            Spacer(Modifier.height(8.dp))
            Text("${today.calories.fmt0()} / $calorieGoal kcal  ·  ${((today.calories.toDouble() / calorieGoal) * 100).fmt0()}%", fontSize = 12.sp)
        }
    }
    if (totalMacros > 0) {
        SectionCard("Macros") {
            listOf(
                Triple("Protein", today.protein, Color(0xFFEF4444)),
                Triple("Carbs", today.carbs, Color(0xFFF59E0B)),
                Triple("Fat", today.fat, Color(0xFF3B82F6)),
            ).forEach { (label, value, color) ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Row(Modifier.fillMaxWidth()) {
                        Text(label, Modifier.weight(1f), fontSize = 13.sp)
                        Text("$value g", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    }
                    // Each bar shows that macro's share of the combined grams, so the three fills
                    // add up to 1. For example, 50 g protein out of 200 g total gives 0.25.
                    LinearProgressIndicator(progress = { (value.toFloat() / totalMacros).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(8.dp), color = color, trackColor = Color(0xFFE5E7EB))
                }
            }
        }
    }
    // Uses the same date key as the totals and orders the meals ascending by their time field.
    val todaysMeals = entries.filter { it.date == LocalDate.now().toString() }.sortedBy { it.time }
    if (todaysMeals.isEmpty()) {
        Button(onClick = onLog, modifier = Modifier.fillMaxWidth()) { Text("Log your first meal", fontWeight = FontWeight.Bold) }
    } else {
        SectionCard("Today's meals") {
            todaysMeals.forEach { MealCard(it) }
        }
    }
    // The chart is skipped when every day is zero, so at least one bar has real height.
    if (week.any { it.calories > 0 }) {
        SectionCard("Last 7 days") {
            // Bar heights are relative to the day with the most calories
            Row(Modifier.fillMaxWidth().height(96.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Coercing to at least 1 keeps the divisor nonzero.
                val maxKcal = (week.maxOfOrNull { it.calories } ?: 1).coerceAtLeast(1).toFloat()
                week.forEach { day ->
                    val h = (day.calories / maxKcal).coerceIn(0f, 1f)
                    Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The spacer takes the remaining height so each bar sits at the bottom.
                        // Weights must be positive, so the tallest day, where h is 1, gets 0.001
                        // here. For example, 900 kcal against a maximum of 1800 gives a spacer and
                        // a bar of 0.5 each.
                        Spacer(Modifier.weight((1f - h).coerceAtLeast(0.001f)))
                        // The 0.03 floor leaves a visible stub on zero-calorie days.
                        Box(Modifier.weight(h.coerceAtLeast(0.03f)).fillMaxWidth().background(MaterialTheme.colorScheme.primary, RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp)))
                    }
                }
            }
            Row(Modifier.fillMaxWidth()) {
                // Labels use the same weight and order as the bars, so each English short day name
                // lines up under its column.
                week.forEach { Text(LocalDate.parse(it.date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH), modifier = Modifier.weight(1f), fontSize = 10.sp, color = Color.Gray, textAlign = TextAlign.Center) }
            }
        }
    }
}
