/*
 * Renders one lazy-list row by taking the topic at the index and finding its position among the
 * pinned topics. That position and the permission flags decide which actions TopicRow offers, and
 * the row is followed by a divider. Each action callback is wrapped so it carries this topic. The
 * move-up and move-down actions instead get the pinned index and the pinned list and report the
 * new order through onReorderPinned.
 */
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
    private val onPin: (TopicModel, Int?) -> Unit,
    private val onUnpin: (TopicModel) -> Unit,
    private val onClose: (TopicModel) -> Unit,
    private val onReopen: (TopicModel) -> Unit,
    private val onArchive: (TopicModel) -> Unit,
    private val onHide: (TopicModel) -> Unit,
    private val onToggleUnhidable: (TopicModel, Boolean) -> Unit,
    private val onAskDelete: (TopicModel) -> Unit,
    private val onSubscribeBroadcast: (TopicModel) -> Unit,
    private val onReorderPinned: (List<String>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val topic = items[index]
        // Индекс топика в списке закреплённых по topicId (-1, если не найден).
        val pinnedIndex = pinned.indexOfFirst { it.topicId == topic.topicId }
        // Moving up needs pin rights and a pinned position after the first; with 3 pinned topics,
        // position 0 gives false and positions 1 and 2 give true.
        val canMoveUp = canPin && pinnedIndex > 0
        // With 3 pinned topics, positions 0 and 1 can move down and position 2, the last, cannot;
        // when canPin is false, neither direction is allowed.
        val canMoveDown = canPin && pinnedIndex < pinned.size - 1
        // True only when 5 or more topics are already unhidable and this topic is not one of them;
        // a count of 5 gives true when isUnhidable is false and false when it is true.
        val unhidableDisabled = unhidableCount >= 5 && !topic.isUnhidable
        // Each click wrapper is remembered with its callback and the topic as keys, so the same
        // instance survives recomposition until either one changes. The move wrappers are not
        // remembered and are built anew on each composition from the current pinnedIndex and
        // pinned list.
        TopicRow(
            topic = topic,
            showReorder = canPin,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            canClose = canClose,
            canArchive = canArchive,
            canDelete = canDelete,
            canPin = canPin,
            canToggleUnhidable = canMarkUnhidable,
            hasUnhidableLimit = unhidableDisabled,
            canSubscribeBroadcast = canSubscribeExternalBroadcast,
            onPinClick = remember(onPin, topic) { ActiveTabPinTopic(onPin, topic) },
            onUnpinClick = remember(onUnpin, topic) { ActiveTabUnpinTopic(onUnpin, topic) },
            onCloseClick = remember(onClose, topic) { ActiveTabCloseTopic(onClose, topic) },
            onReopenClick = remember(onReopen, topic) { ActiveTabReopenTopic(onReopen, topic) },
            onArchiveClick = remember(onArchive, topic) { ActiveTabArchiveTopic(onArchive, topic) },
            onHideClick = remember(onHide, topic) { ActiveTabHideTopic(onHide, topic) },
            onToggleUnhidable = remember(onToggleUnhidable, topic) {
                ActiveTabToggleUnhidableTopic(onToggleUnhidable, topic)
            },
            onMoveUp = ActiveTabMovePinnedUp(pinnedIndex, pinned, onReorderPinned),
            onMoveDown = ActiveTabMovePinnedDown(pinnedIndex, pinned, onReorderPinned),
            onDeleteClick = remember(onAskDelete, topic) { ActiveTabAskDeleteTopic(onAskDelete, topic) },
            onSubscribeBroadcast = remember(onSubscribeBroadcast, topic) {
                ActiveTabSubscribeBroadcastTopic(onSubscribeBroadcast, topic)
            },
        )
        HorizontalDivider()
    }
}
