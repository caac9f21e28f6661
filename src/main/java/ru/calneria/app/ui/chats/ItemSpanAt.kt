/*
 * Adapts a span function that takes an item into the index-based span lambda that a lazy grid
 * expects, by looking up each index in items.
 */
package ru.calneria.app.ui.chats

private class ItemSpanAt(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * i must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        i: Int,
    ): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[i])
}
