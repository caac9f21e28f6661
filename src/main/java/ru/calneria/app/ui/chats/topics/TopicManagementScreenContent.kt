/*
 * Holds the topic management screen's shared state and renders its body: a tab row above content
 * chosen by the selected tab. The class bundles chat id, view model, topic list and permission
 * flags with five MutableState holders exposed as delegated properties, so extension composables
 * such as the tab row, delete button and this body read and write the same state. Tab 0 shows
 * active and closed topics and routes each action either to a view-model call or, for delete and
 * broadcast subscription, to pending-target state. Tabs 1 and 2 show locally held lists and drop
 * an item right after requesting its restore.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ru.calneria.app.data.api.TopicModel
import androidx.compose.ui.Modifier

/**
 * Состояние экрана управления темами, которое читают его части: чат, модель, права и
 * изменяемые вкладка, списки архива и удалённых, ожидающие подтверждения темы.
 */
internal class TopicManagementScreenContent(
    val chatId: String,
    val viewModel: TopicsViewModel,
    val topics: List<TopicModel>,
    val canClose: Boolean,
    val canArchive: Boolean,
    val canDelete: Boolean,
    val canPin: Boolean,
    val canMarkUnhidable: Boolean,
    val canSubscribeExternalBroadcast: Boolean,
    selectedTabState: MutableState<Int>,
    archivedTopicsState: MutableState<List<TopicModel>>,
    deletedTopicsState: MutableState<List<TopicModel>>,
    confirmDeleteTopicState: MutableState<TopicModel?>,
    subscribeBroadcastTargetState: MutableState<TopicModel?>,
) {
    /**
     * Delegated to the passed MutableState, so writes here change state held outside this class
     * and recompose composables that read it.
     */
    var selectedTab by selectedTabState
    var archivedTopics by archivedTopicsState
    var deletedTopics by deletedTopicsState
    /**
     * Non-null means a topic awaits delete confirmation; set by onAskDelete below and cleared by
     * DeleteButtonContent after deleting.
     */
    var confirmDeleteTopic by confirmDeleteTopicState
    /**
     * Set when a broadcast subscription is requested for a topic; null means no target is pending.
     */
    var subscribeBroadcastTarget by subscribeBroadcastTargetState
}

// ─── Зал управления топиками ──────────────────────────────────────────────────

@Composable
internal fun TopicManagementScreenContent.TopicManagementScreenContent(padding: PaddingValues) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // The TabRow index must match the when branches below: 0 active, 1 archive, 2 deleted.
        TabRow(selectedTabIndex = selectedTab) {
            TabRowContent()
        }
        // Any other selectedTab value renders nothing below the tabs.
        when (selectedTab) {
            // Only states "active" and "closed" pass the filter, so a closed topic is listed here
            // and can be reopened via onReopen; any other state string is left out.
            0 -> ActiveTab(
                topics                       = topics.filter { it.state == "active" || it.state == "closed" },
                canClose                     = canClose,
                canArchive                   = canArchive,
                canDelete                    = canDelete,
                canPin                       = canPin,
                canUnhidable                 = canMarkUnhidable,
                canSubscribeBroadcast        = canSubscribeExternalBroadcast,
                onPin                        = { t, order -> viewModel.pinTopic(chatId, t.topicId, order) },
                onUnpin                      = { t -> viewModel.unpinTopic(chatId, t.topicId) },
                onClose                      = { t -> viewModel.closeTopic(chatId, t.topicId) },
                onReopen                     = { t -> viewModel.reopenTopic(chatId, t.topicId) },
                onArchive                    = { t -> viewModel.archiveTopic(chatId, t.topicId) },
                onHide                       = { t -> viewModel.hideTopic(chatId, t.topicId) },
                onToggleUnhidable            = { t, v -> viewModel.setUnhidable(chatId, t.topicId, v) },
                onReorderPinned              = { ids -> viewModel.reorderPinned(chatId, ids) },
                onAskDelete                  = { t -> confirmDeleteTopic = t },
                onSubscribeBroadcast         = { t -> subscribeBroadcastTarget = t },
            )
            // Unarchive removes the topic from the local list at once, without waiting on or
            // checking any result from the view model.
            1 -> ArchivedTab(
                topics      = archivedTopics,
                canUnarchive = canArchive,
                onUnarchive = { t ->
                    viewModel.unarchiveTopic(chatId, t.topicId)
                    archivedTopics = archivedTopics.filter { it.topicId != t.topicId }
                },
            )
            // Restoring a deleted topic calls reopenTopic, then drops it from the local list the
            // same way as unarchive; the action needs canDelete.
            2 -> DeletedTab(
                topics    = deletedTopics,
                canRestore = canDelete,
                onRestore = { t ->
                    viewModel.reopenTopic(chatId, t.topicId)
                    deletedTopics = deletedTopics.filter { it.topicId != t.topicId }
                },
            )
        }
    }
}
