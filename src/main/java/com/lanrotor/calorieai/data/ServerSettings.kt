/*
 * Immutable value holding API connection, model choices and body-goal inputs, with empty or preset
 * defaults.
 */
package com.lanrotor.calorieai.data

/**
 * Height, weight and calorie values stay raw strings, so readers must parse them; use copy() to
 * change fields.
 */
data class ServerSettings(
    val apiBaseUrl: String = "",
    val apiKey: String = "",
    val visionModel: String = "gpt-4o-mini",
    val taskModel: String = "gpt-4o-mini",
    val heightCm: String = "",
    val weightKg: String = "",
    val targetWeightKg: String = "",
    val calorieTarget: String = "",
    val activityLevel: String = "Moderate",
    val pace: String = "Steady",
    val models: List<ModelOption> = listOf(ModelOption("gpt-4o-mini"))
)
