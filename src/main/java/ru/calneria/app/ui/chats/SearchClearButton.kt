/*
 * Shows a clear icon in a row that empties the caller's shared search query, which in turn hides
 * the icon.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Кнопка очистки текста в строке поиска; появляется только когда поле не пустое.
 */
internal class SearchClearButton(
    private val searchQuery: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here makes the icon recompose away once the query is empty, for
        // example right after its own click.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(onClick = { searchQuery.value = "" }) {
                Icon(Icons.Default.Clear, contentDescription = "Очистить")
            }
        }
    }
}
