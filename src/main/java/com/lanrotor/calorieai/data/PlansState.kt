package com.lanrotor.calorieai.data

/**
 * The server's plan list and the id of the selected plan; empty until the plans are loaded.
 */
data class PlansState(
    val plans: List<Plan> = emptyList(),
    val selectedPlanId: String = ""
)
