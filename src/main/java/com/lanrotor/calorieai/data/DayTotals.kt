/*
 * Pairs a date and label with a meal count, integer nutrient totals and fractional servings.
 */
package com.lanrotor.calorieai.data

data class DayTotals(
    val date: String,
    val label: String,
    val meals: Int,
    val calories: Int,
    val protein: Int,
    val carbs: Int,
    val fat: Int,
    val fruit: Double,
    val vegetables: Double
)
