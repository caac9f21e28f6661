/*
 * Turns a grid span function that takes an item into one that takes an index, looking up the item
 * in items and passing the span scope through unchanged.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemsGridItemSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
