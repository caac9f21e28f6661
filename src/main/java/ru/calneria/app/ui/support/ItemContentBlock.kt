/*
 * Lazy-list item callback that renders MessageRow for items[index] and ignores the passed scope;
 * an index outside the list throws.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.calneria.app.data.api.SupportUserMessage

class ItemContentBlock(private val items: List<SupportUserMessage>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = MessageRow(items[index])
}
