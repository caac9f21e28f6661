/*
 * Renders the single-line role name field in a lazy list item. Every edit goes unchanged to
 * `onNameChange`, and a live length counter from `NameCounterText` appears below the field.
 * Built-in roles see the field disabled.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class NameFieldItem(
    private val isBuiltin: Boolean,
    private val name: String,
    private val onNameChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The counter is built from the current `name` on each recomposition and invoked at once,
        // so it always matches the text shown.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuiltin,
            label = { Text("Название") },
            supportingText = { NameCounterText(name)() },
            singleLine = true,
        )
    }
}
