/*
 * Renders one lazy-list row by taking the topic at the given index from items and drawing it with
 * TopicRow, with every permission flag off and every callback a no-op, then a divider under it.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.TopicModel

/**
 * Контент элемента активной вкладки без доступных действий: строка топика и разделитель.
 */
private class ActiveTabItemContent(
    private val items: List<TopicModel>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within 0 until items.size, or items[index] throws; the lazy list
        // gives the index, so items must be the same list it was sized from.
        val topic = items[index]
        TopicRow(
            topic = topic,
            showReorder = false,
            canMoveUp = false,
            canMoveDown = false,
            canClose = false,
            canArchive = false,
            canDelete = false,
            canPin = false,
            canToggleUnhidable = false,
            hasUnhidableLimit = false,
            onPinClick = {},
            onUnpinClick = {},
            onCloseClick = {},
            onReopenClick = {},
            onArchiveClick = {},
            onHideClick = {},
            onToggleUnhidable = {},
            onMoveUp = {},
            onMoveDown = {},
            onDeleteClick = {},
        )
        HorizontalDivider()
    }
}
