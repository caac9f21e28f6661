/*
 * Renders the single-line role title field in a lazy list item. Edits go unchanged to
 * `onTitleChange`, and the hint and length counter come from `TitleCounterText`. Built-in roles
 * see the field disabled.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class TitleFieldItem(
    private val isBuiltin: Boolean,
    private val title: String,
    private val onTitleChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Like the name field, no length cap is applied here; the 64 in the counter is only
        // displayed.
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuiltin,
            label = { Text("Подпись под именем") },
            supportingText = { TitleCounterText(title)() },
            singleLine = true,
        )
    }
}
