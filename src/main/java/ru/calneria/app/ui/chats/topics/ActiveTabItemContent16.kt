/*
 * Draws one item of a lazy topic list: for the given index it takes the topic from items, works
 * out whether the unhidable limit applies to it, and renders a TopicRow followed by a divider.
 * Flags and callbacks are fixed at construction and shared by every index. Each callback is tied
 * to the row's topic through a remembered wrapper.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calneria.app.data.api.TopicModel

/**
 * Every field is read only inside invoke, and index addresses items directly, so the list must
 * cover every index the lazy list passes.
 */
class ActiveTabItemContent16(
    private val items: List<TopicModel>,
    private val unhidableCount: Int,
    private val canClose: Boolean,
    private val canArchive: Boolean,
    private val canDelete: Boolean,
    private val canPin: Boolean,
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
    private val onSubscribeBroadcast: (TopicModel) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws IndexOutOfBoundsException. Example: with unhidableCount 6,
        // a topic not yet unhidable gets the limit flag true, while one already unhidable gets
        // false.
        val topic = items[index]
        // No more topics may be marked unhidable once five already are
        val isUnhidableLimitReached = unhidableCount >= 5 && topic.isUnhidable.not()

        // Each per-topic wrapper is remembered with the callback and topic as keys, so
        // recomposition reuses it until either changes, and a different topic at this index gets a
        // fresh one.
        TopicRow(
            topic = topic,
            false,
            false,
            false,
            canClose = canClose,
            canArchive = canArchive,
            canDelete = canDelete,
            canPin = canPin,
            canToggleUnhidable = canMarkUnhidable,
            hasUnhidableLimit = isUnhidableLimitReached,
            canSubscribeBroadcast = canSubscribeExternalBroadcast,
            onPinClick = remember(onPin, topic) { ActiveTabRow8Pin(onPin, topic) },
            onUnpinClick = remember(onUnpin, topic) { ActiveTabRow8Unpin(onUnpin, topic) },
            onCloseClick = remember(onClose, topic) { ActiveTabRow8Close(onClose, topic) },
            onReopenClick = remember(onReopen, topic) { ActiveTabRow8Reopen(onReopen, topic) },
            onArchiveClick = remember(onArchive, topic) { ActiveTabRow8Archive(onArchive, topic) },
            onHideClick = remember(onHide, topic) { ActiveTabRow8Hide(onHide, topic) },
            onToggleUnhidable = remember(onToggleUnhidable, topic) {
                ActiveTabRow8ToggleUnhidable(onToggleUnhidable, topic)
            },
            onMoveUp = ActiveTabRow8NoOp8,
            onMoveDown = ActiveTabRow8NoOp9,
            onDeleteClick = remember(onAskDelete, topic) { ActiveTabRow8AskDelete(onAskDelete, topic) },
            onSubscribeBroadcast = remember(onSubscribeBroadcast, topic) {
                ActiveTabRow8SubscribeBroadcast(onSubscribeBroadcast, topic)
            }
        )
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
