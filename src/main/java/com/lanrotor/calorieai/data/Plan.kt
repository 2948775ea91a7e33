/*
 * Stores one versioned plan text, which can link to an earlier plan by id.
 */
package com.lanrotor.calorieai.data

data class Plan(
    val id: String,
    val title: String,
    val version: Int = 1,
    val content: String,
    val createdAt: String,
    val previousPlanId: String = ""
)
