package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// ─── Зал управления топиками ──────────────────────────────────────────────────

@Composable
internal fun TopicManagementScreenContent.TopicManagementScreenContent(padding: PaddingValues) {
    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        // selectedTab drives both the tab indicator and the when below, so the two always show the
        // same tab.
        TabRow(selectedTabIndex = selectedTab) {
            TabRowContent()
        }
        // No else branch, so a selectedTab outside 0..2 shows the tab row with nothing under it.
        when (selectedTab) {
            // Closed topics stay on the active tab, since only the states "active" and "closed"
            // pass this filter.
            0 -> ActiveTab(
                topics                       = topics.filter { it.state == "active" || it.state == "closed" },
                canClose                     = canClose,
                canArchive                   = canArchive,
                canDelete                    = canDelete,
                canPin                       = canPin,
                canMarkUnhidable             = canMarkUnhidable,
                canSubscribeExternalBroadcast = canSubscribeExternalBroadcast,
                onPin                        = { t, order -> viewModel.pinTopic(chatId, t.topicId, order) },
                onUnpin                      = { t -> viewModel.unpinTopic(chatId, t.topicId) },
                onClose                      = { t -> viewModel.closeTopic(chatId, t.topicId) },
                onReopen                     = { t -> viewModel.reopenTopic(chatId, t.topicId) },
                onArchive                    = { t -> viewModel.archiveTopic(chatId, t.topicId) },
                onHide                       = { t -> viewModel.hideTopic(chatId, t.topicId) },
                onSetUnhidable               = { t, v -> viewModel.setUnhidable(chatId, t.topicId, v) },
                onReorder                    = { ids -> viewModel.reorderPinned(chatId, ids) },
                onDeleteRequest              = { t -> confirmDeleteTopic = t },
                onSubscribeBroadcastRequest  = { t -> subscribeBroadcastTarget = t },
            )
            // The topic is dropped from archivedTopics right after the call, so the list shrinks
            // without reloading.
            1 -> ArchivedTab(
                topics      = archivedTopics,
                canArchive  = canArchive,
                onUnarchive = { t ->
                    viewModel.unarchiveTopic(chatId, t.topicId)
                    archivedTopics = archivedTopics.filter { it.topicId != t.topicId }
                },
            )
            // Restoring goes through reopenTopic, and the row leaves deletedTopics the same way as
            // on unarchive.
            2 -> DeletedTab(
                topics    = deletedTopics,
                canDelete = canDelete,
                onRestore = { t ->
                    viewModel.reopenTopic(chatId, t.topicId)
                    deletedTopics = deletedTopics.filter { it.topicId != t.topicId }
                },
            )
        }
    }
}
