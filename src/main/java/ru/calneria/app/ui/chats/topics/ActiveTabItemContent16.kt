package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calneria.app.data.api.TopicModel

/**
 * Row renderer for a lazy list over items; each index yields one TopicRow and a divider beneath
 * it.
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
    private val onPin: (Long, Boolean) -> Unit,
    private val onUnpin: (Long) -> Unit,
    private val onClose: (Long) -> Unit,
    private val onReopen: (Long) -> Unit,
    private val onArchive: (Long) -> Unit,
    private val onHide: (Long) -> Unit,
    private val onToggleUnhidable: (Long, Boolean) -> Unit,
    private val onAskDelete: (Long) -> Unit,
    private val onSubscribeBroadcast: (Long) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must be valid for this items list, else the lookup throws.
     */
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // A topic already marked unhidable is never flagged by the limit below, so it stays
        // unmarkable at count 5; below 5 no topic is flagged.
        val topic = items[index]
        // No more topics may be marked unhidable once five already are
        val isUnhidableLimitReached = unhidableCount >= 5 && topic.isUnhidable.not()

        // Wrappers are remembered per callback and topic: the same instance survives
        // recomposition, and a new topic or callback builds a fresh one aimed at it.
        TopicRow(
            topic = topic,
            false,
            false,
            false,
            canClose = canClose,
            canArchive = canArchive,
            canDelete = canDelete,
            canPin = canPin,
            canMarkUnhidable = canMarkUnhidable,
            isUnhidableLimitReached = isUnhidableLimitReached,
            canSubscribeExternalBroadcast = canSubscribeExternalBroadcast,
            onPin = remember(onPin, topic) { ActiveTabPinAction8(onPin, topic) },
            onUnpin = remember(onUnpin, topic) { ActiveTabUnpinAction8(onUnpin, topic) },
            onClose = remember(onClose, topic) { ActiveTabCloseAction8(onClose, topic) },
            onReopen = remember(onReopen, topic) { ActiveTabReopenAction8(onReopen, topic) },
            onArchive = remember(onArchive, topic) { ActiveTabArchiveAction8(onArchive, topic) },
            onHide = remember(onHide, topic) { ActiveTabHideAction8(onHide, topic) },
            onToggleUnhidable = remember(onToggleUnhidable, topic) {
                ActiveTabToggleUnhidableAction8(onToggleUnhidable, topic)
            },
            onIconClick = ActiveTabNoOpFirst8,
            onTitleClick = ActiveTabNoOpSecond8,
            onAskDelete = remember(onAskDelete, topic) { ActiveTabAskDeleteAction8(onAskDelete, topic) },
            onSubscribeExternalBroadcast = remember(onSubscribeBroadcast, topic) {
                ActiveTabSubscribeBroadcastAction8(onSubscribeBroadcast, topic)
            }
        )
        HorizontalDivider()
    }
}
