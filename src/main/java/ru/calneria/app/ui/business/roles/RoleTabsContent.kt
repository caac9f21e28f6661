/*
 * Emits the role editor's two tabs, general and permissions, both driven by one shared index
 * state.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class RoleTabsContent(private val tab: MutableState<Int>) {
    @Composable operator fun invoke() {
                    // Index 0 selects the general tab and 1 selects the permissions tab. Any other
                    // value selects neither. A click only writes its index into tab.
                    Tab(selected = tab.value == 0, onClick = { tab.value = 0 },
                        text = { Text("📋 Основное") })
                    Tab(selected = tab.value == 1, onClick = { tab.value = 1 },
                        text = { Text("🔐 Разрешения") })
    }
}
