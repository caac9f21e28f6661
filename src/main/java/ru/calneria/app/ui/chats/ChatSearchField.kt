/*
 * Full-width single-line search field bound directly to the caller's MutableState: each edit
 * writes the new text into searchQuery, and the field redraws from that value. The container uses
 * the surface color whether focused or not.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun ChatSearchField(searchQuery: MutableState<String>) {
    TextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Поиск") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
        ),
    )
}
