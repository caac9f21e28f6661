/*
 * Turns a per-item key lambda into an index-based lookup. An index outside items throws.
 */
package ru.calneria.app.ui.favorites

import ru.calneria.app.data.repository.FavoriteItem

private class ItemsListKey(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
