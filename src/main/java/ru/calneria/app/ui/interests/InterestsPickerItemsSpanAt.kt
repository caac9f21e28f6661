/*
 * Adapts an item-based span function to the grid's index-based form, passing the span scope
 * through unchanged and resolving the index against the items list.
 */
package ru.calneria.app.ui.interests

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.calneria.app.data.api.InterestTopicModel

class InterestsPickerItemsSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<InterestTopicModel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
