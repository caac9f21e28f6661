/*
 * Same lookup as the grid version: it maps an index to the content type of the list item at that
 * position.
 */
package ru.calneria.app.ui.favorites

import ru.calneria.app.data.repository.FavoriteItem

private class ItemsListContentType(
    private val contentType: (FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
