/*
 * Renders two tabs over one shared MutableIntState. Clicking a tab writes its index, 0 or 1, and
 * the highlight follows that value.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class RoleEditorTabSelector(private val tab: MutableIntState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            text = { Text("Редактировать роль") },
        )
        // With any value other than 0 or 1, neither tab shows as selected.
        Tab(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            text = { Text("Участники с ролью") },
        )
    }

}
