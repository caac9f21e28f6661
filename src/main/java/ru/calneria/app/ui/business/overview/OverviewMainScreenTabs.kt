/*
 * Draws three tabs that share one mutable string. A tab is selected when the string equals its
 * key, and tapping it writes that key, so every reader of activeTab switches together.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OverviewMainScreenTabs(activeTab: MutableState<String>) {
    // Keys are plain string literals, so any other value in activeTab leaves no tab selected.
    Tab(
        selected = activeTab.value == "structure",
        onClick = { activeTab.value = "structure" },
        content = { Text("Структура") },
    )
    Tab(
        selected = activeTab.value == "requests",
        onClick = { activeTab.value = "requests" },
        content = { Text("Заявки") },
    )
    Tab(
        selected = activeTab.value == "analytics",
        onClick = { activeTab.value = "analytics" },
        content = { Text("Аналитика") },
    )
}
