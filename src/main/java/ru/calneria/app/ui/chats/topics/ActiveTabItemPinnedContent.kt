package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.calneria.app.data.api.TopicModel

/**
 * Закреплённая версия `ActiveTabItemContent`: строка топика с `isPinned=true`,
 * флагами прав и действиями, затем разделитель.
 */
private class ActiveTabItemPinnedContent(
    private val items: List<TopicModel>,
    private val pinned: List<TopicModel>,
    private val canPin: Boolean,
    private val unhidableCount: Int,
    private val canClose: Boolean,
    private val canArchive: Boolean,
    private val canDelete: Boolean,
    private val canMarkUnhidable: Boolean,
    private val canSubscribeExternalBroadcast: Boolean,
    private val onPin: (TopicModel, ActiveTab) -> Unit,
    private val onUnpin: (TopicModel) -> Unit,
    private val onClose: (TopicModel) -> Unit,
    private val onReopen: (TopicModel) -> Unit,
    private val onArchive: (TopicModel) -> Unit,
    private val onHide: (TopicModel) -> Unit,
    private val onToggleUnhidable: (TopicModel, Boolean) -> Unit,
    private val onAskDelete: (TopicModel) -> Unit,
    private val onSubscribeBroadcast: (TopicModel) -> Unit,
    private val onReorderPinned: (List<TopicModel>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be a valid position in items.
        val topic = items[index]
        // Индекс топика в списке закреплённых по topicId (-1, если не найден).
        val pinnedIndex = pinned.indexOfFirst { it.topicId == topic.topicId }
        // With three pinned topics, position 0 gives up false and down true, while position 2
        // gives up true and down false. Without canPin neither move is offered.
        val canMoveUp = canPin && pinnedIndex > 0
        val canMoveDown = canPin && pinnedIndex < pinned.size - 1
        // Up to five topics can be unhidable. At that limit the toggle is disabled only for topics
        // not yet unhidable, so existing ones can still be cleared.
        val unhidableDisabled = unhidableCount >= 5 && !topic.isUnhidable
        // Each action wrapper is remembered against its callback and topic, so the row keeps the
        // same instance until either changes.
        TopicRow(
            topic = topic,
            isPinned = true,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            canClose = canClose,
            canArchive = canArchive,
            canDelete = canDelete,
            canPin = canPin,
            canMarkUnhidable = canMarkUnhidable,
            unhidableDisabled = unhidableDisabled,
            canSubscribeExternalBroadcast = canSubscribeExternalBroadcast,
            onPin = remember(onPin, topic) { ActiveTabPinAction(onPin, topic) },
            onUnpin = remember(onUnpin, topic) { ActiveTabUnpinAction(onUnpin, topic) },
            onClose = remember(onClose, topic) { ActiveTabCloseAction(onClose, topic) },
            onReopen = remember(onReopen, topic) { ActiveTabReopenAction(onReopen, topic) },
            onArchive = remember(onArchive, topic) { ActiveTabArchiveAction(onArchive, topic) },
            onHide = remember(onHide, topic) { ActiveTabHideAction(onHide, topic) },
            onToggleUnhidable = remember(onToggleUnhidable, topic) {
                ActiveTabToggleUnhidableAction(onToggleUnhidable, topic)
            },
            onMoveUp = ActiveTabMoveUpAction(pinnedIndex, pinned, onReorderPinned),
            onMoveDown = ActiveTabMoveDownAction(pinnedIndex, pinned, onReorderPinned),
            onAskDelete = remember(onAskDelete, topic) { ActiveTabAskDeleteAction(onAskDelete, topic) },
            onSubscribeBroadcast = remember(onSubscribeBroadcast, topic) {
                ActiveTabSubscribeBroadcastAction(onSubscribeBroadcast, topic)
            },
        )
        HorizontalDivider()
    }
}
