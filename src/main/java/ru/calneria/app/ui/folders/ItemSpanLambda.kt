package ru.calneria.app.ui.folders

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** The `span = { ... }` lambda on `LazyGridItemSpanScope`: maps an item index to the span [span] gives that item. */
internal class ItemSpanLambda(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The span parameter hides the property, so `this.span` is needed to reach the stored lambda
     * rather than the scope.
     */
    override fun invoke(span: LazyGridItemSpanScope, i: Int): GridItemSpan =
        this.span(span, items[i])
}
