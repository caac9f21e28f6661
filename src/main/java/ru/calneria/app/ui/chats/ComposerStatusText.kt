/*
 * Shows a read-only notice while a closed topic locks the composer, and the message placeholder
 * otherwise.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ComposerStatusText(composerLockedByClosedTopic: Boolean) {
    Text(
        text = if (composerLockedByClosedTopic) {
            "Тема закрыта. Только для чтения."
        } else {
            "Сообщение..."
        },
    )
}
