/*
 * Holds a meal's estimated calories, macronutrient grams, and fruit and vegetable servings; every
 * field has a default, so an empty estimate adds zero to totals.
 */
package com.lanrotor.calorieai.data

data class NutritionEstimate(
    val mealName: String = "Meal",
    val calories: Int = 0,
    val proteinGrams: Int = 0,
    val carbsGrams: Int = 0,
    val fatGrams: Int = 0,
    val fruitServings: Double = 0.0,
    val vegetableServings: Double = 0.0,
    val foodGroups: String = "",
    val notes: String = "",
    val raw: String = ""
)
