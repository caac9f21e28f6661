package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.calneria.app.data.api.TopicModel

/**
 * Row renderer for a lazy list over items: each index draws one TopicRow followed by a divider.
 */
class ActiveTabItemContent12(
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
     * The index must come from a list sized to this same items list, or the lookup throws.
     */
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The limit flag below never blocks a topic already unhidable: at count 5 it can still be
        // unmarked, and at count 4 no topic is blocked.
        val topic = items[index]
        // No more topics may be marked unhidable once five already are
        val isUnhidableLimitReached = unhidableCount >= 5 && topic.isUnhidable.not()

        // Each action wrapper is remembered against its callback and this topic, so recompositions
        // reuse one instance and a change to either rebuilds it for the current topic.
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
            onPin = remember(onPin, topic) { ActiveTabPinAction6(onPin, topic) },
            onUnpin = remember(onUnpin, topic) { ActiveTabUnpinAction6(onUnpin, topic) },
            onClose = remember(onClose, topic) { ActiveTabCloseAction6(onClose, topic) },
            onReopen = remember(onReopen, topic) { ActiveTabReopenAction6(onReopen, topic) },
            onArchive = remember(onArchive, topic) { ActiveTabArchiveAction6(onArchive, topic) },
            onHide = remember(onHide, topic) { ActiveTabHideAction6(onHide, topic) },
            onToggleUnhidable = remember(onToggleUnhidable, topic) {
                ActiveTabToggleUnhidableAction6(onToggleUnhidable, topic)
            },
            onIconClick = ActiveTabNoOpFirst6,
            onTitleClick = ActiveTabNoOpSecond6,
            onAskDelete = remember(onAskDelete, topic) { ActiveTabAskDeleteAction6(onAskDelete, topic) },
            onSubscribeExternalBroadcast = remember(onSubscribeBroadcast, topic) {
                ActiveTabSubscribeBroadcastAction6(onSubscribeBroadcast, topic)
            }
        )
        HorizontalDivider()
    }
}
