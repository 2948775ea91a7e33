/*
 * Sums the nutrition estimates of untrashed meals for one date string, and builds seven
 * consecutive daily totals ending on a given day.
 */
package com.lanrotor.calorieai.data

import java.time.LocalDate

object MealStats {
    fun totalsForDate(entries: List<MealEntry>, date: String): DayTotals {
        // Dates match as exact strings, so entry dates must use the yyyy-MM-dd form that
        // LocalDate.toString gives in lastSevenDays.
        val dayEntries = entries.filter { it.date == date && it.trashedAt.isBlank() }
        return DayTotals(
            date = date,
            label = date.takeLast(5),
            meals = dayEntries.size,
            calories = dayEntries.sumOf { it.estimate.calories },
            protein = dayEntries.sumOf { it.estimate.proteinGrams },
            carbs = dayEntries.sumOf { it.estimate.carbsGrams },
            fat = dayEntries.sumOf { it.estimate.fatGrams },
            fruit = dayEntries.sumOf { it.estimate.fruitServings },
            vegetables = dayEntries.sumOf { it.estimate.vegetableServings }
        )
    }

    fun lastSevenDays(entries: List<MealEntry>, today: LocalDate = LocalDate.now()): List<DayTotals> {
        // daysAgo runs from 6 down to 0, so the list starts with the oldest day and index 6 is
        // today.
        return (6 downTo 0).map { daysAgo ->
            val date = today.minusDays(daysAgo.toLong())
            // Replaces the label with the first three letters of the weekday, e.g. MONDAY becomes
            // MON.
            totalsForDate(entries, date.toString()).copy(label = date.dayOfWeek.name.take(3))
        }
    }
}
