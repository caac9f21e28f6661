/*
 * Renders two tabs over one shared scope state: clicking a tab writes its scope string, and a tab
 * shows as selected only while the state holds exactly that string.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Tabs switching the trash scope between "mine" and "org".
internal class ScopeTabs(
    private val scopeState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // If the state holds any other value, neither tab is selected.
        Tab(
            selected = (scopeState.value == "mine"),
            onClick = { scopeState.value = "mine" },
            text = { Text("\u041c\u043e\u0451") },
        )
        Tab(
            selected = (scopeState.value == "org"),
            onClick = { scopeState.value = "org" },
            text = { Text("\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u0438") },
        )
    }
}
