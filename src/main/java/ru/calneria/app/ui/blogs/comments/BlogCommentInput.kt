/*
 * Renders the box for writing a new comment: a text field with a send button, and, when a parent
 * comment id is given, a reply banner with a cancel button above it. The typed text is held in
 * local remembered state. Sending hands the parent id and the trimmed text to the caller, then
 * empties the field.
 */
package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Content for the cancel button's slot, which TextButton calls with a RowScope receiver.
 */
internal val commentInputCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Отмена",
        style = MaterialTheme.typography.labelSmall,
    )
}

internal val commentInputPlaceholder: @Composable (() -> Unit) = { Text("Написать комментарий…") }

/** Поле нового комментария; с [parentId] — ответ на комментарий, который можно отменить. */
@Composable
fun BlogCommentInput(
    parentId: String?,
    onCancelReply: () -> Unit,
    onSend: (String?, String) -> Unit,
) {
    // Not keyed on parentId, so changing or cancelling the reply target keeps the draft text.
    var text by remember { mutableStateOf("") }
    Column {
        // Cancelling only calls onCancelReply, so the banner disappears only once the caller
        // passes a null parentId.
        if (parentId != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ответ на комментарий", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = onCancelReply, content = commentInputCancelLabel)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = commentInputPlaceholder,
                maxLines = 5,
                modifier = Modifier.weight(1f),
            )
            // Disabled for empty or whitespace-only text, so onSend never receives a blank body.
            // The text is trimmed first, so "  hi " is sent as "hi", and the field is cleared
            // right after the callback returns.
            IconButton(
                enabled = text.isNotBlank(),
                onClick = {
                    onSend(parentId, text.trim())
                    text = ""
                },
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }
        }
    }
}
