/*
 * Root composable that keeps the current screen in local state and builds the app frame around it:
 * the top bar's title, the bottom navigation, and the screen shown in the body. All data and
 * actions come from the caller as parameters and lambdas. The screen changes when the bottom nav
 * is tapped, when the dashboard's add action fires, when an entry is edited from History, or when
 * mealSaveCount changes. Page is a shared scrolling column layout.
 */
package com.lanrotor.calorieai.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrotor.calorieai.data.AppState
import com.lanrotor.calorieai.data.MealEntry
import com.lanrotor.calorieai.data.ServerSettings

@Composable
fun CalorieAiApp(
    appState: AppState,
    serverUrl: String,
    status: String,
    busy: Boolean,
    editing: MealEntry?,
    selectedImageName: String,
    selectedImageBitmap: Bitmap?,
    planStatus: String,
    planBusy: Boolean,
    syncing: Boolean,
    mealSaveCount: Int,
    onSync: () -> Unit,
    onPickImage: () -> Unit,
    onTakePhoto: () -> Unit,
    onCancelEdit: () -> Unit,
    onSaveManualEdit: (MealEntry) -> Unit,
    onAnalyze: (MealEntry) -> Unit,
    onEdit: (MealEntry) -> Unit,
    onMoveToTrash: (Set<String>) -> Unit,
    onClearTrash: () -> Unit,
    onRestore: (String) -> Unit,
    onSettingsChange: (ServerSettings) -> Unit,
    onGeneratePlan: () -> Unit,
    onTunePlan: (String, String) -> Unit,
    onSelectPlan: (String) -> Unit,
    onDeletePlan: (String) -> Unit,
    onDisconnect: () -> Unit
) {
    CalorieTheme {
        // remember keeps the screen across recompositions but not across configuration changes, so
        // it falls back to Dashboard then.
        var screen by remember { mutableStateOf(Screen.Dashboard) }

        // The effect is keyed on mealSaveCount, so it runs again each time the count changes. The
        // initial 0 is skipped, so a change such as 0 to 1 after a save jumps to History.
        LaunchedEffect(mealSaveCount) {
            if (mealSaveCount > 0) screen = Screen.History
        }

        Scaffold(
            topBar = {
                TopBar(
                    title = when {
                        // Editing takes priority over the screen, so the title reads "Draft Entry"
                        // on any tab while a draft exists. Add and the default case both show
                        // "Calorie AI".
                        editing != null -> "Draft Entry"
                        screen == Screen.Plan -> "Weekly Plan"
                        screen == Screen.Add -> "Calorie AI"
                        screen == Screen.Settings -> "Settings"
                        else -> "Calorie AI"
                    },
                    syncing = syncing,
                    onSync = onSync
                )
            },
            bottomBar = { BottomNav(screen) { screen = it } }
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Settings is the else branch, so any Screen value not listed above renders
                // Settings.
                when {
                    // The dashboard's trailing lambda switches to the Add screen.
                    screen == Screen.Dashboard -> DashboardScreen(appState.entries, appState.settings) { screen = Screen.Add }
                    screen == Screen.Add -> LogMealScreen(
                        editing,
                        selectedImageName,
                        selectedImageBitmap,
                        status,
                        busy,
                        onPickImage,
                        onTakePhoto,
                        onAnalyze,
                        onSaveManualEdit,
                        onCancelEdit
                    )
                    // Editing an entry opens it on the Add screen, where its fields load.
                    screen == Screen.History -> HistoryScreen(
                        appState.entries,
                        appState.trash,
                        { onEdit(it); screen = Screen.Add },
                        onMoveToTrash,
                        onRestore,
                        onClearTrash
                    )
                    // PlanScreen gets the whole appState rather than selected fields.
                    screen == Screen.Plan -> PlanScreen(
                        appState,
                        planStatus,
                        planBusy,
                        onGeneratePlan,
                        onTunePlan,
                        onSelectPlan,
                        onDeletePlan
                    )
                    else -> SettingsScreen(appState.settings, serverUrl, onSettingsChange, onDisconnect)
                }
            }
        }
    }
}

/**
 * Padding is applied after verticalScroll, so the 16dp inset scrolls with the content. Children
 * are spaced 16dp apart, and each call site keeps its own remembered scroll position.
 */
@Composable
fun Page(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) { content() }
}
