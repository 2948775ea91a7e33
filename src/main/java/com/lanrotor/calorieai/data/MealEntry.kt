/*
 * Holds one logged meal and its nutrition estimate; MealStats leaves out any entry whose trashedAt
 * is not blank.
 */
package com.lanrotor.calorieai.data

data class MealEntry(
    val id: String,
    val date: String,
    val time: String,
    val mealType: String,
    val description: String,
    val measure: String,
    val imageIncluded: Boolean,
    val imageName: String,
    val visionEstimate: String,
    val estimate: NutritionEstimate,
    val trashedAt: String = ""
)
