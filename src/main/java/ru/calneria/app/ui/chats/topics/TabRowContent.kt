/*
 * Draws three tabs (active, archive, deleted), each writing its index 0, 1 or 2 into the shared
 * selectedTab state that the screen body switches on.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Tabs
@Composable
internal fun TopicManagementScreenContent.TabRowContent() {
    Tab(
        selected     = selectedTab == 0,
        onClick      = { selectedTab = 0 },
        text         = { Text("Активные") },
    )
    Tab(
        selected     = selectedTab == 1,
        onClick      = { selectedTab = 1 },
        text         = { Text("Архив") },
    )
    // The deleted tab can be picked only when canDelete is true, so this row cannot select index 2
    // otherwise.
    Tab(
        selected     = selectedTab == 2,
        onClick      = { selectedTab = 2 },
        enabled      = canDelete,
        text         = { Text("Удалённые") },
    )
}
