package com.lanrotor.calorieai.data

/**
 * An AI model the server offers; without a display name the id is shown.
 */
data class ModelOption(
    val id: String,
    val name: String = id
)
