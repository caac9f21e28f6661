/*
 * Draws the search-mode back icon button, which calls the supplied onBack lambda when tapped; it
 * holds no state of its own.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Lambda for search mode back button content */
internal class SearchBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The button does nothing besides invoking onBack.
        IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
    }
}
