package com.lanrotor.calorieai.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom navigation's tabs, in the order they are shown.
 */
enum class Screen(val label: String, val icon: ImageVector) {
    Dashboard("Home", Icons.Filled.Home),
    Add("Add", Icons.Filled.Add),
    History("History", Icons.AutoMirrored.Filled.List),
    Plan("Plan", Icons.Filled.DateRange),
    Settings("Settings", Icons.Filled.Settings)
}

@Composable
fun CalorieTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(
        primary = Color(0xFF15803D),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFDCFCE7),
        onPrimaryContainer = Color(0xFF14532D),
        background = Color(0xFFF8FAF9),
        surface = Color.White
    ),
    content = content
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(title: String, syncing: Boolean, onSync: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        actions = {
            // Disabled while a sync runs, so only one reload is in flight.
            TextButton(onClick = onSync, enabled = !syncing) { Text(if (syncing) "Syncing" else "Sync") }
        }
    )
}

@Composable
fun BottomNav(screen: Screen, onSelect: (Screen) -> Unit) {
    NavigationBar {
        Screen.entries.forEach { item ->
            NavigationBarItem(
                selected = item == screen,
                onClick = { onSelect(item) },
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
