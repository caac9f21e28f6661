/*
 * Maps a chat's type code to a readable label, drawn in the small label style.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Lambda class for supporting content
class ChatTypeText(
    private val hit: ChatSearchHit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Three codes share the personal-chat label, and any other code is shown unchanged, so
        // "bot" stays "bot".
        val typeLabel = when (hit.type) {
            "private", "direct", "dm" -> "Личный чат"
            "group" -> "Группа"
            "channel" -> "Канал"
            else -> hit.type
        }
        Text(
            text = typeLabel,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
