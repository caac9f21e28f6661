/*
 * A RowScope extension for top-bar actions. It wraps the history button in ShowIfPermission with
 * chatId, selfId and the "see_admin_log" key. Clicking the button runs onOpenAdminLog.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RolesListScreenTopBarActions(chatId: String, selfId: String, onOpenAdminLog: () -> Unit) {
    ShowIfPermission(chatId, selfId, "see_admin_log") {
        IconButton(onClick = onOpenAdminLog) { Icon(Icons.Default.History, null) }
    }
}
