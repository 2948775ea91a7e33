package com.lanrotor.calorieai.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.Plan

/**
 * Generates a plan from the profile and recent meals, tunes the selected plan with a note
 * (onTunePlan gets the plan's id, then the note), and selects or deletes plans.
 */
@Composable
fun PlanScreen(
    appState: AppState,
    planStatus: String,
    planBusy: Boolean,
    onGeneratePlan: () -> Unit,
    onTunePlan: (String, String) -> Unit,
    onSelectPlan: (String) -> Unit,
    onDeletePlan: (String) -> Unit,
) = Page {
    SectionCard("Weekly plan") {
        Text("A plan from your profile and recent meals.", style = MaterialTheme.typography.bodySmall)
        Button(onClick = onGeneratePlan, enabled = !planBusy, modifier = Modifier.fillMaxWidth()) {
            Text(if (planBusy) "Working" else "Generate plan")
        }
        if (planStatus.isNotBlank()) Text(planStatus, style = MaterialTheme.typography.bodySmall)
    }
    val selected = appState.plans.plans.firstOrNull { it.id == appState.plans.selectedPlanId }
    if (selected != null) {
        SectionCard("Tune ${selected.title}") {
            var note by remember(selected.id) { mutableStateOf("") }
            OutlinedTextField(note, { note = it }, label = { Text("What should change?") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { onTunePlan(selected.id, note) }, enabled = !planBusy && note.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("Tune plan")
            }
            OutlinedButton(
                onClick = { onDeletePlan(selected.id) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Delete plan") }
        }
    }
    if (appState.plans.plans.isNotEmpty()) {
        SectionCard("Plans") { PlansSectionContent(appState.plans, onSelectPlan) }
    }
}

/**
 * The selected plan shows its whole text; the others show their title line only.
 */
@Composable
internal fun PlansCardContent(selected: Boolean, plan: Plan) {
    Column(Modifier.padding(14.dp)) {
        Text(plan.title, fontWeight = FontWeight.Bold)
        Text("Version ${plan.version} · ${plan.createdAt.take(10)}", style = MaterialTheme.typography.bodySmall)
        if (selected) Text(plan.content, Modifier.padding(top = 8.dp))
    }
}
