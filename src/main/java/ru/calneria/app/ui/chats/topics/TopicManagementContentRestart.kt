package ru.calneria.app.ui.chats.topics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Captures the arguments of topicManagementContent so the composition can call it again on recomposition.
class TopicManagementContentRestart(
    private val topics: List<ru.calneria.app.data.api.TopicModel>,
    private val selectionMode: Boolean,
    private val isOwnerOrAdmin: Boolean,
    private val showFilterPinnedChip: Boolean,
    private val hasSelectedTopics: Boolean,
    private val isSubscribed: Boolean,
    private val hasBlockedTopics: Boolean,
    private val pinnedSectionHeader: @Composable () -> Unit,
    private val onTopicClick: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val onToggleSelection: (String) -> Unit,
    private val onEnterSelection: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val onPin: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val onUnpin: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val pinnedSectionFooter: @Composable () -> Unit,
    private val onArchive: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val onClose: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val onReopen: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The captured changed and defaults masks go back unchanged, so the restarted call sees the
     * same change and default state as the first call. Only composer and flags come from this
     * caller.
     */
    override fun invoke(composer: Composer, flags: Int): Any? {
        // Order must match topicManagementContent exactly. Six Booleans and seven topic callbacks
        // share types, so a swap still compiles but wires the wrong action.
        return topicManagementContent(
            topics,
            selectionMode,
            isOwnerOrAdmin,
            showFilterPinnedChip,
            hasSelectedTopics,
            isSubscribed,
            hasBlockedTopics,
            pinnedSectionHeader,
            onTopicClick,
            onToggleSelection,
            onEnterSelection,
            onPin,
            onUnpin,
            pinnedSectionFooter,
            onArchive,
            onClose,
            onReopen,
            changed,
            defaults,
            composer,
            flags
        )
    }
}
