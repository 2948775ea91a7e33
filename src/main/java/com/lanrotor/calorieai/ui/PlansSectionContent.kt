/*
 * Draws one clickable full-width card per plan, in list order, and highlights the card whose id
 * equals the selected plan id. A click passes that plan's id to onSelect, and PlansCardContent
 * draws the card body with the same selected flag.
 */
package com.lanrotor.calorieai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.lanrotor.calorieai.data.PlansState

@Composable
internal fun ColumnScope.PlansSectionContent(plansState: PlansState, onSelect: (String) -> Unit) {
  // An empty plan list draws no cards.
  for (plan in plansState.plans) {
    // If no plan id matches selectedPlanId, no card is highlighted. If two plans share the
    // selected id, both are highlighted.
    val selected: Boolean = plan.id == plansState.selectedPlanId
    // The selected plan is highlighted with the primary container colour
    val container = if (selected) {
      MaterialTheme.colorScheme.primaryContainer
    } else {
      MaterialTheme.colorScheme.surface
    }
    Card(
        onClick = { onSelect(plan.id) },
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
      PlansCardContent(selected, plan)
    }
  }
}
