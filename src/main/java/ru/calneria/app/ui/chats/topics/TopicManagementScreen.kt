/*
 * Renders the topic administration screen for one chat, with three tabs: active topics read from
 * the view model's live topics flow, and archived and deleted topics fetched on demand. Permission
 * keys collected from the view model only enable or disable controls. Most actions go straight to
 * a TopicsViewModel call with chatId and the topic id. Delete first opens a confirmation dialog,
 * and broadcast subscription opens SubscribeBroadcastDialog, which reloads everything on success.
 * TopicManagementScreen holds the tab index, the fetched lists and the dialog targets. ActiveTab
 * groups and orders topics, TopicRow draws one topic with its controls, and ArchivedTab and
 * DeletedTab list the fetched topics with one restore-style action each.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.TopicModel
import ru.calneria.app.ui.chats.broadcast.SubscribeBroadcastDialog

/**
 * Topic management for one chat.
 *
 * @param chatId Current chat id.
 * @param onBack Navigation back.
 * @param viewModel Topic state holder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicManagementScreen(
    chatId: String,
    onBack: () -> Unit,
    viewModel: TopicsViewModel = viewModel()
) {
    // Collected as Compose state, so the screen recomposes each time the view model publishes a
    // new topic list; tab 0 renders straight from this value.
    val topics by viewModel.topics.collectAsState()
    // Each can* flag below is an `in` test against this value, so if it holds none of the keys,
    // every gated control is disabled.
    val myPermissions by viewModel.myPermissions.collectAsState()
    
    // Permission states
    val canCreate = "create_topics" in myPermissions
    // Gates the lock toggle in TopicRow, which covers both closing an open topic and reopening a
    // closed one.
    val canClose = "close_topics" in myPermissions
    // Also passed to ArchivedTab as canUnarchive, so one key gates both archiving and unarchiving.
    val canArchive = "archive_topics" in myPermissions
    // Gates the delete button, the fetch of deleted topics in the effect below, and both the
    // contents and the restore button of the deleted tab.
    val canDelete = "delete_topics" in myPermissions
    // Gates pin and unpin and also shows and enables the reorder arrows on pinned rows.
    val canPin = "pin_topics" in myPermissions
    // Enables the unhidable switch, but ActiveTab's limit of five unhidable topics can still
    // disable it for a given row.
    val canUnhidable = "mark_topic_unhidable" in myPermissions
    // Adds the subscribe button only on rows whose topic is not itself a broadcast.
    val canSubscribeBroadcast = "subscribe_external_broadcast" in myPermissions
    
    // Tabs state
    var selectedTab by remember { mutableStateOf(0) }
    
    // Archived and deleted topics are fetched separately when their tab is opened
    var archivedTopics by remember { mutableStateOf<List<TopicModel>>(emptyList()) }
    // Held with remember only, so both lists start empty each time this composable enters
    // composition and are filled only by the effect below.
    var deletedTopics by remember { mutableStateOf<List<TopicModel>>(emptyList()) }
    
    // Keyed on chatId, selectedTab and canDelete, so the archived and deleted lists reload each
    // time their tab is selected or delete permission changes. They do not reload after unarchive
    // or restore until the tab is selected again. Tab 0 reads the live topics flow instead.
    LaunchedEffect(chatId, selectedTab, canDelete) {
        // Requests archived but not deleted topics, then keeps only those whose state is
        // "archived", dropping any active or closed topics returned with them.
        if (selectedTab == 1) {
            // The fetched result replaces the whole list rather than merging into the previous
            // one.
            archivedTopics = viewModel.fetchTopics(chatId, includeArchived = true, includeDeleted = false)
                .filter { it.state == "archived" }
        }
        // Without delete permission nothing is fetched, and DeletedTab shows its no-permission
        // message in place of the list.
        if (selectedTab == 2 && canDelete) {
            // Requests both archived and deleted topics, then keeps only those whose state is
            // "deleted".
            deletedTopics = viewModel.fetchTopics(chatId, includeArchived = true, includeDeleted = true)
                .filter { it.state == "deleted" }
        }
    }
    
    // Dialog states
    var confirmDeleteTopic by remember { mutableStateOf<TopicModel?>(null) }
    // A non-null target opens SubscribeBroadcastDialog for that topic. It is cleared on dismiss
    // and on success but not on error, so the dialog stays open after a failure.
    var subscribeBroadcastTarget by remember { mutableStateOf<TopicModel?>(null) }
    
    // Remembered so the host and its queued snackbars persist across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // Needed because showSnackbar suspends while the dialog callbacks are plain lambdas; launched
    // jobs belong to this composable's lifetime.
    val scope = rememberCoroutineScope()

    // The paddingValues passed to the content keep the tab column clear of the top bar and the
    // snackbar area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Темы и каналы") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Only invokes onBack; navigation is left to the caller.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
        ) {
            // Tab positions must stay at 0, 1 and 2, because the when below and the fetch effect
            // both branch on those indices.
            val tabs = listOf("Активные", "Архив", "Удалённые")
            // Tabs
            ScrollableTabRow(
                selectedTabIndex = selectedTab,
                edgePadding = 8.dp,
                containerColor = MaterialTheme.colorScheme.surfaceContainer
            ) {
                // A tab click writes its index to selectedTab, which both switches the content and
                // restarts the fetch effect for tabs 1 and 2.
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = { Text(title) }
                    )
                }
            }
            
            // Content
            when (selectedTab) {
                // chatId is bound into each callback here, so ActiveTab and TopicRow only pass
                // TopicModel values. Delete and subscribe only set dialog targets; the view model
                // is called later from the dialogs.
                0 -> ActiveTab(
                    topics = topics,
                    canClose = canClose,
                    canArchive = canArchive,
                    canDelete = canDelete,
                    canPin = canPin,
                    canUnhidable = canUnhidable,
                    canSubscribeBroadcast = canSubscribeBroadcast,
                    onClose = { viewModel.closeTopic(chatId, it.topicId) },
                    onReopen = { viewModel.reopenTopic(chatId, it.topicId) },
                    onArchive = { viewModel.archiveTopic(chatId, it.topicId) },
                    onHide = { viewModel.hideTopic(chatId, it.topicId) },
                    onPin = { topic, order -> viewModel.pinTopic(chatId, topic.topicId, order) },
                    onUnpin = { viewModel.unpinTopic(chatId, it.topicId) },
                    onToggleUnhidable = { topic, value -> viewModel.setUnhidable(chatId, topic.topicId, value) },
                    onReorderPinned = { pinnedIds -> viewModel.reorderPinned(chatId, pinnedIds) },
                    onAskDelete = { confirmDeleteTopic = it },
                    onSubscribeBroadcast = { subscribeBroadcastTarget = it }
                )
                // Shows the snapshot loaded by the effect rather than the live flow.
                1 -> ArchivedTab(
                    topics = archivedTopics,
                    canUnarchive = canArchive,
                    onUnarchive = { viewModel.unarchiveTopic(chatId, it.topicId) }
                )
                // Restore is sent as reopenTopic, and canDelete serves as the restore permission.
                2 -> DeletedTab(
                    topics = deletedTopics,
                    canRestore = canDelete,
                    onRestore = { viewModel.reopenTopic(chatId, it.topicId) }
                )
            }
        }
    }
    
    // Delete confirmation dialog
    confirmDeleteTopic?.let { topic ->
        AlertDialog(
            onDismissRequest = { confirmDeleteTopic = null },
            title = { Text("Удалить тему?") },
            text = { Text("Тема «${topic.name}» будет помечена удалённой. Сообщения сохранятся, но писать в неё нельзя.") },
            confirmButton = {
                Button(onClick = {
                    confirmDeleteTopic = null
                    viewModel.deleteTopic(chatId, topic.topicId)
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteTopic = null }) { Text("Отмена") }
            }
        )
    }
    
    // Subscribe broadcast dialog
    subscribeBroadcastTarget?.let { target ->
        SubscribeBroadcastDialog(
            destinationChatId = chatId,
            destinationTopicId = target.topicId,
            onDismiss = { subscribeBroadcastTarget = null },
            onSuccess = {
                subscribeBroadcastTarget = null
                viewModel.loadAll(chatId)
                scope.launch {
                    // Shown after the dialog has been cleared and loadAll has been requested.
                    snackbarHostState.showSnackbar("Подключение отправлено")
                }
            },
            onError = { message ->
                scope.launch {
                    // The dialog's message is shown as it is, and the dialog target is left set.
                    snackbarHostState.showSnackbar(message)
                }
            }
        )
    }
}

/**
 * Active topic tab grouped into system, pinned, active and closed topics.
 */
@Composable
internal fun ActiveTab(
    topics: List<TopicModel>,
    canClose: Boolean,
    canArchive: Boolean,
    canDelete: Boolean,
    canPin: Boolean,
    canUnhidable: Boolean,
    canSubscribeBroadcast: Boolean,
    onPin: (TopicModel, Int?) -> Unit,
    onUnpin: (TopicModel) -> Unit,
    onClose: (TopicModel) -> Unit,
    onReopen: (TopicModel) -> Unit,
    onArchive: (TopicModel) -> Unit,
    onHide: (TopicModel) -> Unit,
    onToggleUnhidable: (TopicModel, Boolean) -> Unit,
    onReorderPinned: (List<String>) -> Unit,
    onAskDelete: (TopicModel) -> Unit,
    onSubscribeBroadcast: (TopicModel) -> Unit
) {
    // System topics form their own section whatever their pinned flag or state, and each later
    // group excludes them, so a system topic is listed once.
    val system = topics.filter { it.isSystem }
    // Pinned non-system topics are sorted by pinOrder ascending, and a null pinOrder sorts last as
    // Int.MAX_VALUE. For example, orders 2, null and 0 list as 0, 2, null. Pinned topics are
    // listed here whatever their state, so a closed pinned topic is not repeated under closed.
    val pinned = topics.filter { it.isPinned && !it.isSystem }.sortedBy { it.pinOrder ?: Int.MAX_VALUE }
    // Unpinned active topics are sorted newest first by lastActivityAt, with createdAt used when
    // lastActivityAt is null.
    val active = topics.filter { !it.isPinned && !it.isSystem && it.state == "active" }
        .sortedByDescending { it.lastActivityAt ?: it.createdAt }
    // Closed topics use the same ordering. Topics in any state other than active or closed that
    // are neither pinned nor system fall into no group and are not shown.
    val closed = topics.filter { it.state == "closed" && !it.isSystem && !it.isPinned }
        .sortedByDescending { it.lastActivityAt ?: it.createdAt }
    // Counts unhidable non-system topics across all groups. At 5 or more, each row whose topic is
    // not yet unhidable gets hasUnhidableLimit. For example, with five unhidable topics a sixth
    // cannot be switched on, but any of the five can still be switched off.
    val unhidableTotal = topics.count { it.isUnhidable && !it.isSystem }
    
    // Each non-empty group adds an unkeyed header item followed by one item per topic, keyed by
    // topicId.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        if (system.isNotEmpty()) {
            // The header is emitted only when the group has rows, so empty groups leave no
            // heading.
            item { Text("Системные", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp)) }
            // System rows get every permission set to false and no-op callbacks, and TopicRow also
            // skips its action area for system topics, so only the name line is drawn.
            items(system, key = { it.topicId }) { topic ->
                TopicRow(
                    topic = topic,
                    showReorder = false,
                    canMoveUp = false,
                    canMoveDown = false,
                    canClose = false,
                    canArchive = false,
                    canDelete = false,
                    canPin = false,
                    canToggleUnhidable = false,
                    hasUnhidableLimit = false,
                    canSubscribeBroadcast = false,
                    onPinClick = {},
                    onUnpinClick = {},
                    onCloseClick = {},
                    onReopenClick = {},
                    onArchiveClick = {},
                    onHideClick = {},
                    onToggleUnhidable = {},
                    onMoveUp = {},
                    onMoveDown = {},
                    onDeleteClick = {},
                    onSubscribeBroadcast = {}
                )
                // The divider sits inside each item, so it is added and removed together with its
                // row.
                HorizontalDivider()
            }
        }
        // Pinned is the only section with reorder controls, and they are shown only when canPin is
        // set.
        if (pinned.isNotEmpty()) {
            item { Text("Закреплённые", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp)) }
            // Item keys must be unique across the whole column. The groups are disjoint, so only a
            // topic id repeated in the input could clash.
            items(pinned, key = { it.topicId }) { topic ->
                val index = pinned.indexOf(topic)
                // index comes from indexOf on the sorted pinned list. It disables up on the first
                // row and down on the last. Pinning from here passes a null order.
                TopicRow(
                    topic = topic,
                    showReorder = canPin,
                    canMoveUp = canPin && index > 0,
                    canMoveDown = canPin && index < pinned.lastIndex,
                    canClose = canClose,
                    canArchive = canArchive,
                    canDelete = canDelete,
                    canPin = canPin,
                    canToggleUnhidable = canUnhidable,
                    hasUnhidableLimit = unhidableTotal >= 5 && !topic.isUnhidable,
                    canSubscribeBroadcast = canSubscribeBroadcast,
                    onPinClick = { onPin(topic, null) },
                    onUnpinClick = { onUnpin(topic) },
                    onCloseClick = { onClose(topic) },
                    onReopenClick = { onReopen(topic) },
                    onArchiveClick = { onArchive(topic) },
                    onHideClick = { onHide(topic) },
                    onToggleUnhidable = { onToggleUnhidable(topic, it) },
                    onMoveUp = {
                        if (index > 0) {
                            // Sends the complete pinned id list in display order with this entry
                            // swapped with the one above it. For example, [a, b, c] with index 2
                            // moving up becomes [a, c, b].
                            val newOrder = pinned.map { it.topicId }.toMutableList()
                            val temp = newOrder[index]
                            newOrder[index] = newOrder[index - 1]
                            newOrder[index - 1] = temp
                            // The displayed order changes only when the topics flow later emits
                            // new pinOrder values, because this list is rebuilt from the sort
                            // above.
                            onReorderPinned(newOrder)
                        }
                    },
                    onMoveDown = {
                        if (index < pinned.lastIndex) {
                            // Mirrors move up by swapping with the next entry. For example, [a, b,
                            // c] with index 0 moving down becomes [b, a, c]. The guard repeats the
                            // enabled check so the swap never reads past lastIndex.
                            val newOrder = pinned.map { it.topicId }.toMutableList()
                            val temp = newOrder[index]
                            newOrder[index] = newOrder[index + 1]
                            newOrder[index + 1] = temp
                            onReorderPinned(newOrder)
                        }
                    },
                    onDeleteClick = { onAskDelete(topic) },
                    onSubscribeBroadcast = { onSubscribeBroadcast(topic) }
                )
                // Each pinned row ends with its own divider, as in the other groups.
                HorizontalDivider()
            }
        }
        // Active rows get the same permissions as pinned rows but no reorder arrows; their move
        // callbacks do nothing.
        if (active.isNotEmpty()) {
            item { Text("Активные", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp)) }
            items(active, key = { it.topicId }) { topic ->
                TopicRow(
                    topic = topic,
                    showReorder = false,
                    canMoveUp = false,
                    canMoveDown = false,
                    canClose = canClose,
                    canArchive = canArchive,
                    canDelete = canDelete,
                    canPin = canPin,
                    canToggleUnhidable = canUnhidable,
                    hasUnhidableLimit = unhidableTotal >= 5 && !topic.isUnhidable,
                    canSubscribeBroadcast = canSubscribeBroadcast,
                    onPinClick = { onPin(topic, null) },
                    onUnpinClick = { onUnpin(topic) },
                    onCloseClick = { onClose(topic) },
                    onReopenClick = { onReopen(topic) },
                    onArchiveClick = { onArchive(topic) },
                    onHideClick = { onHide(topic) },
                    onToggleUnhidable = { onToggleUnhidable(topic, it) },
                    onMoveUp = {},
                    onMoveDown = {},
                    onDeleteClick = { onAskDelete(topic) },
                    onSubscribeBroadcast = { onSubscribeBroadcast(topic) }
                )
                // Each active row ends with its own divider.
                HorizontalDivider()
            }
        }
        // Closed rows are built the same way. TopicRow turns their lock button into reopen because
        // their state is "closed".
        if (closed.isNotEmpty()) {
            item { Text("Закрытые", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(8.dp)) }
            items(closed, key = { it.topicId }) { topic ->
                TopicRow(
                    topic = topic,
                    showReorder = false,
                    canMoveUp = false,
                    canMoveDown = false,
                    canClose = canClose,
                    canArchive = canArchive,
                    canDelete = canDelete,
                    canPin = canPin,
                    canToggleUnhidable = canUnhidable,
                    hasUnhidableLimit = unhidableTotal >= 5 && !topic.isUnhidable,
                    canSubscribeBroadcast = canSubscribeBroadcast,
                    onPinClick = { onPin(topic, null) },
                    onUnpinClick = { onUnpin(topic) },
                    onCloseClick = { onClose(topic) },
                    onReopenClick = { onReopen(topic) },
                    onArchiveClick = { onArchive(topic) },
                    onHideClick = { onHide(topic) },
                    onToggleUnhidable = { onToggleUnhidable(topic, it) },
                    onMoveUp = {},
                    onMoveDown = {},
                    onDeleteClick = { onAskDelete(topic) },
                    onSubscribeBroadcast = { onSubscribeBroadcast(topic) }
                )
                // Each closed row ends with its own divider.
                HorizontalDivider()
            }
        }
        // The empty message depends on the input list, not on the groups, so it appears only when
        // there are no topics at all.
        if (topics.isEmpty()) {
            item {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp), contentAlignment = Alignment.Center) {
                    Text("Тем пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Draws one topic as a name line with an optional color dot, emoji, badges and description. Rows
 * that are not system topics also get an action row and an unhidable switch. The permission flags
 * only set enabled state, tint or visibility. Each control calls its callback as given, so the
 * caller decides what the callback does.
 */
@Composable
internal fun TopicRow(
    topic: TopicModel,
    showReorder: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    canClose: Boolean,
    canArchive: Boolean,
    canDelete: Boolean,
    canPin: Boolean,
    canToggleUnhidable: Boolean,
    hasUnhidableLimit: Boolean,
    canSubscribeBroadcast: Boolean = false,
    onPinClick: () -> Unit,
    onUnpinClick: () -> Unit,
    onCloseClick: () -> Unit,
    onReopenClick: () -> Unit,
    onArchiveClick: () -> Unit,
    onHideClick: () -> Unit,
    onToggleUnhidable: (Boolean) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDeleteClick: () -> Unit,
    onSubscribeBroadcast: () -> Unit = {}
) {
    // When parseColor returns null, the dot falls back to the theme's primary color.
    val parsedColor = parseColor(topic.color)
    val bgColor = parsedColor ?: MaterialTheme.colorScheme.primary
    // Closed is decided only by the state string. It picks both the lock icon and whether the
    // toggle calls reopen or close.
    val isClosed = topic.state == "closed"
    
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Color dot
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(bgColor)
            )
            // The gap after the dot is always added, while the emoji and its own gap are added
            // only for a non-blank emoji.
            Spacer(Modifier.size(8.dp))
            // Emoji if available
            topic.emoji?.takeIf { it.isNotBlank() }?.let { emoji ->
                Text(text = emoji, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.size(6.dp))
            }
            
            // Name and description if available
            Column(modifier = Modifier
                .padding(end = 4.dp)
                .weight(1f)) {
                // Badges come before the name in a fixed order: closed, pinned, unhidable, then
                // the system label.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    if (isClosed) {
                        Text("🔒", style = MaterialTheme.typography.labelSmall)
                    }
                    if (topic.isPinned) {
                        Text("📌", style = MaterialTheme.typography.labelSmall)
                    }
                    if (topic.isUnhidable) {
                        Text("🔥", style = MaterialTheme.typography.labelSmall)
                    }
                    if (topic.isSystem) {
                        Text("Системная", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // A blank name shows a placeholder, and the title is limited to one line.
                    Text(
                        text = topic.name.ifBlank { "Без названия" },
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1
                    )
                }
                // The description is skipped when it is null or blank and otherwise limited to two
                // lines.
                topic.description?.takeIf { it.isNotBlank() }?.let { desc ->
                    Text(
                        text = desc,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2
                    )
                }
            }
            
            // Reorder buttons for pinned
            if (showReorder) {
                // Both arrows appear whenever showReorder is true, and each is disabled separately
                // at the ends of the pinned list.
                IconButton(onClick = onMoveUp, enabled = canMoveUp) {
                    Icon(Icons.Default.ArrowUpward, "Вверх")
                }
                IconButton(onClick = onMoveDown, enabled = canMoveDown) {
                    Icon(Icons.Default.ArrowDownward, "Вниз")
                }
            }
        }
        
        // Action buttons (skip for system topic)
        if (!topic.isSystem) {
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pin button acts on the current isPinned value, unpinning a pinned topic and
                // pinning any other. Both directions are gated by canPin.
                IconButton(
                    onClick = { if (topic.isPinned) onUnpinClick() else onPinClick() },
                    enabled = canPin
                ) {
                    // The primary tint marks a pinned topic, and the description text names the
                    // action the tap will take.
                    Icon(
                        Icons.Default.PushPin,
                        if (topic.isPinned) "Открепить" else "Закрепить",
                        tint = if (topic.isPinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                
                // Close/reopen toggle button
                IconButton(
                    onClick = { if (isClosed) onReopenClick() else onCloseClick() },
                    enabled = canClose
                ) {
                    // The icon and description name the action a tap will take: open for a closed
                    // topic and lock for any other.
                    Icon(
                        if (isClosed) Icons.Default.LockOpen else Icons.Default.Lock,
                        if (isClosed) "Открыть" else "Закрыть"
                    )
                }
                
                // Archive button
                IconButton(
                    onClick = onArchiveClick,
                    enabled = canArchive
                ) {
                    // Archiving runs at once with no confirmation, unlike delete, which goes
                    // through the dialog.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Архив")
                }
                
                // Hide button
                IconButton(
                    onClick = onHideClick,
                    enabled = !topic.isUnhidable
                ) {
                    // No permission flag gates this button. It is disabled only for topics marked
                    // unhidable.
                    Icon(Icons.Default.LockOpen, "Скрыть")
                }
                
                // Subscribe broadcast
                if (canSubscribeBroadcast && !topic.isBroadcast) {
                    // Left out entirely rather than disabled when the permission is missing or the
                    // topic is a broadcast.
                    IconButton(
                        onClick = onSubscribeBroadcast
                    ) {
                        Icon(Icons.Default.Info, "Подключить")
                    }
                }
                
                // The weighted spacer takes the remaining width, pushing delete to the far end of
                // the row.
                Spacer(Modifier.weight(1f))
                
                // Delete button
                IconButton(onClick = onDeleteClick, enabled = canDelete) {
                    // The error tint is used only when delete is enabled, so a disabled button
                    // looks muted.
                    Icon(
                        Icons.Default.Delete,
                        "Удалить",
                        tint = if (canDelete) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            
            // Unhidable toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label color follows the same condition as the switch's enabled state, so the
                // label is dimmed exactly when the switch is disabled.
                Text(
                    "Несокрываемая",
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (canToggleUnhidable && (!hasUnhidableLimit || topic.isUnhidable)) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The switch can always turn an unhidable topic off, but can turn one on only
                // below the limit. It passes the new value to onToggleUnhidable, and its position
                // follows topic.isUnhidable, changing only when the topic list updates.
                Switch(
                    checked = topic.isUnhidable,
                    onCheckedChange = onToggleUnhidable,
                    enabled = canToggleUnhidable && (topic.isUnhidable || !hasUnhidableLimit)
                )
            }
            // ActiveTab already sets hasUnhidableLimit false for unhidable topics; the extra check
            // keeps the note off such rows for any caller that does not.
            if (hasUnhidableLimit && !topic.isUnhidable) {
                Text(
                    "Лимит 5 несокрываемых тем",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        }
    }
}

/**
 * Archived topic tab with unarchive action.
 */
@Composable
internal fun ArchivedTab(
    topics: List<TopicModel>,
    canUnarchive: Boolean,
    onUnarchive: (TopicModel) -> Unit
) {
    // An empty list shows a message and returns early, so no LazyColumn is created.
    if (topics.isEmpty()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(32.dp), contentAlignment = Alignment.Center) {
            Text("В архиве пусто", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Keyed by topicId, so the ids must be unique within the fetched list.
        items(topics, key = { it.topicId }) { topic ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                // Decorative icon, so its content description is null.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                Spacer(Modifier.size(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The name is shown as it is, with no blank-name placeholder as TopicRow uses.
                    Text(topic.name, style = MaterialTheme.typography.titleSmall)
                    topic.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        Text(
                            desc,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2
                        )
                    }
                }
                // Without permission the row still lists the topic but offers no action.
                if (canUnarchive) {
                    OutlinedButton(onClick = { onUnarchive(topic) }) {
                        Text("Разархивировать")
                    }
                }
            }
            HorizontalDivider()
        }
    }
}

/**
 * Deleted topic tab available only to users that can delete topics.
 */
@Composable
internal fun DeletedTab(
    topics: List<TopicModel>,
    canRestore: Boolean,
    onRestore: (TopicModel) -> Unit
) {
    // Permission is checked before emptiness, so a user without it never sees the list, even when
    // topics are present.
    if (!canRestore) {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(32.dp), contentAlignment = Alignment.Center) {
            Text("Нет прав на просмотр удалённых тем", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    
    // Reached only with permission. An empty list shows its own message in place of the list.
    if (topics.isEmpty()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(32.dp), contentAlignment = Alignment.Center) {
            Text("Удалённых тем нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(topics, key = { it.topicId }) { topic ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                // The icon is decorative, with a null content description, and tinted with the
                // error color to mark deleted topics.
                Icon(Icons.Default.Error, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.size(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(topic.name, style = MaterialTheme.typography.titleSmall)
                    topic.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        Text(
                            desc,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2
                        )
                    }
                }
                // Shown on every row here, since canRestore was already checked above.
                OutlinedButton(onClick = { onRestore(topic) }) {
                    Text("Восстановить")
                }
            }
            // The divider follows each row inside its item.
            HorizontalDivider()
        }
    }
}
