/*
 * Draws one grid cell by index. It reads the item at that index, then shows CircleCell when kind
 * is "circle" and ImageCell for any other kind, passing onMenu through.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.repository.FavoriteItem

internal class ItemsGridItemContent(
    private val items: List<FavoriteItem>,
    private val kind: String,
    private val onMenu: (FavoriteItem) -> Unit,
) {
    @Composable
    fun Content(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        when (kind) {
            "circle"  -> CircleCell(item, onMenu)
            else      -> ImageCell(item, onMenu)
        }
    }
}
