/*
 * Shows a message's text as a headline, capped at two lines, with an ellipsis where longer text is
 * cut.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// Lambda class for message text headline
class MessageTextText(
    private val hit: MessageSearchHit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = hit.text,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
