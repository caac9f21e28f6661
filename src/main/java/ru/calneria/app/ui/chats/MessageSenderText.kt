/*
 * Shows who sent a message and when, on one small label line.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Lambda class for message sender supporting content
class MessageSenderText(
    private val hit: MessageSearchHit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank sender name becomes a dash, so a blank name with createdAt rendering as 12:30
        // gives "— · 12:30".
        val displayName = hit.senderName.ifBlank { "—" }
        Text(
            text = "$displayName · ${hit.createdAt}",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
