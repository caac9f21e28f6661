/*
 * Renders a back-arrow icon button with a localized content description, passing each click to the
 * caller's onBack callback.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.calneria.app.R

internal class FavoritesNavigationIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // onBack is passed directly, so each instance's current callback is used.
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, stringResource(R.string.back))
        }
    }
}
