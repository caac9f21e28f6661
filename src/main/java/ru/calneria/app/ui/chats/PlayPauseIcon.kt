/*
 * Draws a voice message's play or pause icon, tinted by who sent it.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.ui.theme.bubbleSentOn

@Composable
fun PlayPauseIcon(isCurrent: Boolean, isVoicePlaying: Boolean, msg: MessageItem) {
    // Pause shows only for the current message while it plays; any other message, or a paused
    // current one, shows play.
    val icon = if (isCurrent && isVoicePlaying) Icons.Default.Pause else Icons.Default.PlayArrow
    val tint = if (msg.isMine) bubbleSentOn else MaterialTheme.colorScheme.primary
    Icon(icon, null, tint = tint)
}
