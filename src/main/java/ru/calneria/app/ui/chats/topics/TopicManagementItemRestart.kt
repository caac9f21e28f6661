/*
 * Holds every value that one topic row needs and, when invoked in composition, draws that row
 * again through TopicRow. The single canManage flag enables close, archive, pin and the unhidable
 * toggle together. Reorder controls are shown only for a pinned topic that can be managed.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.TopicModel

// Captures the arguments of one topic row (TopicRow) so the composition can call it again on recomposition.
class TopicManagementItemRestart(
    private val topic: TopicModel,
    private val isPinned: Boolean,
    private val isClosed: Boolean,
    private val isArchived: Boolean,
    private val isHidden: Boolean,
    private val isUnhidable: Boolean,
    private val canManage: Boolean,
    private val canMoveUp: Boolean,
    private val canMoveDown: Boolean,
    private val canDelete: Boolean,
    private val canSubscribeBroadcast: Boolean,
    private val onPin: () -> Unit,
    private val onUnpin: () -> Unit,
    private val onClose: () -> Unit,
    private val onReopen: () -> Unit,
    private val onArchive: () -> Unit,
    private val onHide: () -> Unit,
    private val onToggleUnhidable: (Boolean) -> Unit,
    private val onMoveUp: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val onAskDelete: () -> Unit,
    private val onSubscribeBroadcast: () -> Unit,
) {
    /**
     * Composes the captured row again with the same values. The row reads the pinned, closed and
     * unhidable marks from the topic itself.
     */
    @Composable
    operator fun invoke() {
        // Example: isPinned true with canManage false gives showReorder false, while canMoveUp,
        // canMoveDown, canDelete and canSubscribeBroadcast still pass through unchanged from the
        // caller. hasUnhidableLimit is fixed to false.
        TopicRow(
            topic = topic,
            showReorder = isPinned && canManage,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            canClose = canManage,
            canArchive = canManage,
            canDelete = canDelete,
            canPin = canManage,
            canToggleUnhidable = canManage,
            hasUnhidableLimit = false,
            canSubscribeBroadcast = canSubscribeBroadcast,
            onPinClick = onPin,
            onUnpinClick = onUnpin,
            onCloseClick = onClose,
            onReopenClick = onReopen,
            onArchiveClick = onArchive,
            onHideClick = onHide,
            onToggleUnhidable = onToggleUnhidable,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onDeleteClick = onAskDelete,
            onSubscribeBroadcast = onSubscribeBroadcast
        )
    }
}
