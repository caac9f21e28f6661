/*
 * Shows a category tab's title in the theme's medium label style; FavoritesTabs uses it as each
 * tab's text.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FavoritesTabLabel(private val tab: CategoryTab) {
    @Composable
    operator fun invoke() {
        Text(tab.title, style = MaterialTheme.typography.labelMedium)
    }
}
