/*
 * Renders a single-line emoji field for a role in a lazy list item. Every edit goes unchanged to
 * `onEmojiChange`, and the field is disabled for built-in roles.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class EmojiFieldItem(
    private val isBuiltin: Boolean,
    private val emoji: String,
    private val onEmojiChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Unlike the colour field, no length cap is applied, so the one-icon rule in the
        // supporting text is only a hint.
        OutlinedTextField(
            value = emoji,
            onValueChange = onEmojiChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuiltin,
            label = { Text("Эмодзи") },
            supportingText = { Text("Один значок рядом с ником и подписью") },
            singleLine = true,
        )
    }
}
