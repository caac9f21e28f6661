/*
 * Shows a chat role's name as plain text, with no other role details.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.ChatRoleInfo

@Composable
internal fun privateVisibilityRoleLabel(
    role: ChatRoleInfo,
) {
    Text(
        text = role.name,
    )
}
