/*
 * Shows the form body for adding a VLESS proxy, keeping the typed URL in a MutableState owned by
 * the caller. Every edit in the text field is written straight into textState, and the value is
 * read back at composition, so each keystroke recomposes the form. Cancel calls onDismiss as
 * given. The add button stays disabled while the text is blank, and its click handler checks
 * blankness again before passing the trimmed text to onAdd. Nothing here clears textState or
 * closes the form after adding.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda slot is expected. The constructor values stay fixed for the life of the instance.
 */
internal class AddProxyDialogContent(
    private val textState: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val onAdd: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here subscribes this composition to it, which keeps the field contents
        // and the button's enabled flag current.
        val text = textState.value
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Добавить VLESS-прокси", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Вставь URL в формате vless://UUID@host:port?…#name",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Because onValueChange is remembered without keys, the same lambda instance is reused
            // across recompositions.
            OutlinedTextField(
                value = text,
                onValueChange = remember {
                    { newValue: String ->
                        textState.value = newValue
                    }
                },
                label = { Text("VLESS URL") },
                singleLine = false,
                maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss) { Text("Отмена") }
                Spacer(Modifier.width(8.dp))
                // Reads the current text on click, not the value captured when remembered
                val onAddClick = remember(onAdd) {
                    {
                        if (textState.value.isNotBlank()) {
                            onAdd(textState.value.trim())
                        }
                    }
                }
                // The enabled flag uses the text read during composition. The click handler reads
                // the state again, so the two agree once recomposition has caught up.
                Button(
                    onClick = onAddClick,
                    enabled = text.isNotBlank(),
                ) { Text("Добавить") }
            }
        }
    }
}
