/*
 * Holds the app's entries, trash, plans, settings and models together as one immutable snapshot.
 */
package com.lanrotor.calorieai.data

data class AppState(
    val entries: List<MealEntry> = emptyList(),
    val trash: List<MealEntry> = emptyList(),
    val plans: PlansState = PlansState(),
    val settings: ServerSettings = ServerSettings(),
    val models: List<ModelOption> = emptyList()
)
