/*
 * Draws a scrollable topic list in which pinned topics are grouped ahead of the rest.
 * TopicManagementContentRestart stores every argument and, when invoked inside composition, passes
 * them in the same order to topicManagementContent. The function splits the topics by isPinned and
 * builds one clickable row per topic around TopicRow. It emits the pinned section with its header
 * and footer only when at least one topic is pinned. A tap is routed by selectionMode, and the
 * row's action lambdas hand that row's topic to the matching caller callback.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.calneria.app.data.api.TopicModel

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
) {
    @Composable
    operator fun invoke() {
        // The arguments are passed by position, so their order must match the parameter order of
        // topicManagementContent. Swapping two lambdas of the same type, such as onClose and
        // onReopen, would still compile but would wire the wrong action.
        topicManagementContent(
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
            onReopen
        )
    }
}

/**
 * Список тем: закреплённые между шапкой и подвалом своего раздела, затем остальные. Нажатие
 * открывает тему, в режиме выбора отмечает её; долгое нажатие начинает выбор.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun topicManagementContent(
    topics: List<TopicModel>,
    selectionMode: Boolean,
    isOwnerOrAdmin: Boolean,
    showFilterPinnedChip: Boolean,
    hasSelectedTopics: Boolean,
    isSubscribed: Boolean,
    hasBlockedTopics: Boolean,
    pinnedSectionHeader: @Composable () -> Unit,
    onTopicClick: (TopicModel) -> Unit,
    onToggleSelection: (String) -> Unit,
    onEnterSelection: (TopicModel) -> Unit,
    onPin: (TopicModel) -> Unit,
    onUnpin: (TopicModel) -> Unit,
    pinnedSectionFooter: @Composable () -> Unit,
    onArchive: (TopicModel) -> Unit,
    onClose: (TopicModel) -> Unit,
    onReopen: (TopicModel) -> Unit,
) {
    // partition keeps the original order within each half. Example: [A pinned, B, C pinned] gives
    // pinned [A, C] and rest [B].
    val (pinned, rest) = topics.partition { it.isPinned }
    // Shared row builder for both sections. In selection mode a tap toggles the topic's selection
    // by topicId; otherwise the tap opens the topic. A long press hands the topic to
    // onEnterSelection in either mode.
    val row: @Composable (TopicModel) -> Unit = { topic ->
        Box(Modifier.combinedClickable(
            onClick = { if (selectionMode) onToggleSelection(topic.topicId) else onTopicClick(topic) },
            onLongClick = { onEnterSelection(topic) },
        )) {
            // Close, archive and pin are allowed only when isOwnerOrAdmin is true. Reordering,
            // deletion, hiding and the unhidable toggle are switched off in this list and get
            // empty handlers.
            TopicRow(
                topic = topic, showReorder = false, canMoveUp = false, canMoveDown = false,
                canClose = isOwnerOrAdmin, canArchive = isOwnerOrAdmin, canDelete = false, canPin = isOwnerOrAdmin,
                canToggleUnhidable = false, hasUnhidableLimit = false,
                onPinClick = { onPin(topic) }, onUnpinClick = { onUnpin(topic) }, onCloseClick = { onClose(topic) },
                onReopenClick = { onReopen(topic) }, onArchiveClick = { onArchive(topic) }, onHideClick = {},
                onToggleUnhidable = {}, onMoveUp = {}, onMoveDown = {}, onDeleteClick = {},
            )
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // With no pinned topics, neither the header nor the footer is emitted, so the list starts
        // directly with the remaining topics.
        if (pinned.isNotEmpty()) {
            item { pinnedSectionHeader() }
            items(pinned, key = { it.topicId }) { row(it) }
            item { pinnedSectionFooter() }
        }
        // Both sections share one LazyColumn key space keyed by topicId, so every topicId in
        // topics must be unique. Compose rejects duplicate keys, and the keys let item state
        // follow a topic when it moves.
        items(rest, key = { it.topicId }) { row(it) }
    }
}
