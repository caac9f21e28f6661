package ru.calneria.app.ui.chats.topics

import androidx.compose.runtime.Composer
import ru.calneria.app.data.api.TopicModel

// Captures the arguments of topicManagementItem so the composition can call it again on recomposition.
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
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * All three changed masks and defaults are passed back as captured. Only composer and flags
     * come from the recomposition that calls this.
     */
    override operator fun invoke(composer: Composer, flags: Int): Any? {
        // Keep this order identical to topicManagementItem. Ten Booleans and ten no-argument
        // callbacks sit side by side, so a swap compiles silently.
        return topicManagementItem(
            topic,
            isPinned,
            isClosed,
            isArchived,
            isHidden,
            isUnhidable,
            canManage,
            canMoveUp,
            canMoveDown,
            canDelete,
            canSubscribeBroadcast,
            onPin,
            onUnpin,
            onClose,
            onReopen,
            onArchive,
            onHide,
            onToggleUnhidable,
            onMoveUp,
            onMoveDown,
            onAskDelete,
            onSubscribeBroadcast,
            changed,
            changed1,
            changed2,
            defaults,
            composer,
            flags
        )
    }
}
