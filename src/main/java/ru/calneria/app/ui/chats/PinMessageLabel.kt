/*
 * Composable label that reads unpin for a pinned message and pin otherwise.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.calneria.app.data.api.MessageItem

@Composable
fun PinMessageLabel(msg: MessageItem) { Text(if (msg.isPinned) "Открепить" else "Закрепить") }
