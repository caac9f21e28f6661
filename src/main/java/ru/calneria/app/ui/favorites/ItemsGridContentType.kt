/*
 * Turns a per-item content-type lambda into an index-based function by looking up the item at that
 * position.
 */
package ru.calneria.app.ui.favorites

import ru.calneria.app.data.repository.FavoriteItem

private class ItemsGridContentType(
    private val contentType: (FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
