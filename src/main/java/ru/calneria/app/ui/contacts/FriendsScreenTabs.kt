/*
 * Draws three tabs bound to tabState, where indices 0, 1 and 2 select friends, incoming and
 * outgoing; tapping one writes its index, so readers of tabState recompose.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class FriendsScreenTabs(
    private val tabState: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = tabState.intValue == 0,
            onClick = remember { { tabState.intValue = 0 } },
            text = { Text("Мои друзья") },
        )
        Tab(
            selected = tabState.intValue == 1,
            onClick = remember { { tabState.intValue = 1 } },
            text = { Text("Входящие") },
        )
        Tab(
            selected = tabState.intValue == 2,
            onClick = remember { { tabState.intValue = 2 } },
            text = { Text("Исходящие") },
        )
    }
}
