/*
 * Builds the join-request management screen for one chat with Jetpack Compose. JoinRequestsScreen
 * gets a view model tied to the chat and collects its state flows: requests grouped by status
 * filter, the active filter, bulk mode, the selection, loading and error. It passes them to a
 * Scaffold whose top bar, bottom bar and body are split into separate composables. RequestRow
 * draws one request with actions that depend on the active filter, and FilterChipsRow switches
 * filters and shows counts. Sending a restore link goes through a confirmation dialog held in
 * screen-local state, and its outcome is reported through the shared snackbar host.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.JoinRequestDto

/**
 * Экран заявок на вступление в чат: чипы-фильтры по статусу, список заявок
 * и диалог подтверждения отправки ссылки восстановления.
 */
@Composable
fun JoinRequestsScreen(
    chatId: String,
    chatName: String,
    onBack: () -> Unit,
    onOpenProfile: (userId: String) -> Unit,
) {
    // The key contains chatId, so each chat gets its own view model instance. The factory ignores
    // modelClass and always builds JoinRequestsViewModel, so it only serves requests for that
    // type.
    val vm: JoinRequestsViewModel = viewModel(
        key = "join-requests:$chatId",
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                // The unchecked cast holds only because this call site always asks for
                // JoinRequestsViewModel.
                return JoinRequestsViewModel(chatId) as T
            }
        },
    )
    val byStatus by vm.byStatus.collectAsState()
    val filter by vm.filter.collectAsState()
    val bulkMode by vm.bulkMode.collectAsState()
    val selected by vm.selected.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    // Requests for the active filter. If the map has no entry for that filter, for example before
    // anything has loaded, the list is empty.
    val list = byStatus[filter] ?: emptyList()
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The State object itself is handed to the padded content so rows can store the request to
    // confirm. The delegated var below lets this function read and clear it.
    val confirmRestoreState = remember { mutableStateOf<JoinRequestDto?>(null) }
    var confirmRestore: JoinRequestDto? by confirmRestoreState

    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { JoinRequestsTitle(chatName) },
                navigationIcon = { BackNavigation(onBack) },
                actions = {
                    JoinRequestsActions(filter, vm, bulkMode)
                },
            )
        },
        bottomBar = {
            JoinRequestsBottomBar(bulkMode, filter, selected, vm, scope, snackbarHost)
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHost) },
    ) { innerPadding ->
        JoinRequestsScreenPaddedContent(
            padding = innerPadding,
            filter = filter,
            byStatus = byStatus,
            loading = loading,
            list = list,
            bulk = bulkMode,
            selected = selected,
            onOpenProfile = onOpenProfile,
            vm = vm,
            scope = scope,
            snackbarHost = snackbarHost,
            confirmRestore = confirmRestoreState,
            error = error,
        )
    }

    // The dialog is shown while a request is stored. Dismissing it, Cancel and Confirm all reset
    // the state to null, and Confirm clears it before calling the view model.
    confirmRestore?.let { req ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmRestore = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    confirmRestore = null
                    vm.sendRestoreLink(req.requestId) { err ->
                        if (err == null) {
                            // Showing a snackbar suspends, and the view model callback is plain
                            // code, so the call is launched in the scope remembered for this
                            // composition.
                            scope.launch { showLinkSentSnackbar(snackbarHost) }
                        } else {
                            scope.launch { showErrorSnackbar(snackbarHost, err) }
                        }
                    }
                }) { SendRestoreLinkLabel() }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirmRestore = null }) {
                    CancelLabel()
                }
            },
            title = { RestoreLinkTitle() },
            text = { RestoreLinkText() },
        )
    }
}

/** Ряд чипов-фильтров по статусу с количеством заявок в каждом. */
@Composable
internal fun FilterChipsRow(
    byStatus: Map<JoinRequestStatusFilter, List<JoinRequestDto>>,
    current: JoinRequestStatusFilter,
    onSelect: (JoinRequestStatusFilter) -> Unit,
) {
    // Horizontal scrolling keeps all chips on a single line even when they are wider than the
    // screen.
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips follow the enum's declaration order. A status missing from the map shows a count
        // of 0, so the label reads "label (0)".
        JoinRequestStatusFilter.values().forEach { f ->
            val cnt = byStatus[f]?.size ?: 0
            androidx.compose.material3.FilterChip(
                selected = current == f,
                onClick = { onSelect(f) },
                label = { androidx.compose.material3.Text("${f.label} ($cnt)") },
            )
        }
    }
}

/**
 * Draws one request: an initials avatar, the user id, the relative time, an optional message and
 * filter-dependent actions. Every action is a callback, so the row holds no state of its own.
 */
@Composable
internal fun RequestRow(
    request: JoinRequestDto,
    filter: JoinRequestStatusFilter,
    bulkMode: Boolean,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onProfile: () -> Unit,
    onRestoreLink: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The checkbox appears only in bulk mode. Any toggle calls onSelect whatever the new
        // checked value is, so the caller must flip the selection itself.
        if (bulkMode) {
            androidx.compose.material3.Checkbox(
                checked = isSelected,
                onCheckedChange = { onSelect() },
                modifier = Modifier.padding(end = 4.dp),
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            // Initials are the first two characters of userId in upper case: "ab93" becomes "AB".
            // An id of one character shows just that character.
            androidx.compose.material3.Text(
                request.userId.take(2).uppercase(),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                text = request.userId,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
            )
            val ts = formatTimeAgo(request.createdAt)
            androidx.compose.material3.Text(
                ts,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val msg = request.message
            // A null message and an empty message are both skipped, so no empty italic line is
            // drawn.
            if (!msg.isNullOrEmpty()) {
                androidx.compose.material3.Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = androidx.compose.ui.text.font.FontStyle.Italic,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            Spacer(Modifier.height(6.dp))
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pending requests get approve and reject buttons. Rejected and auto-rejected
                // requests get either a "link sent" marker or a restore-link button, chosen by
                // whether restoreLinkSentAt is set. Approved falls into the empty branch.
                when (filter) {
                    JoinRequestStatusFilter.Pending -> {
                        SmallTextButton("Одобрить", onApprove)
                        SmallTextButton("Отклонить", onReject, error = true)
                    }
                    JoinRequestStatusFilter.Rejected,
                    JoinRequestStatusFilter.AutoRejected,
                    -> {
                        if (request.restoreLinkSentAt != null) {
                            androidx.compose.material3.Text(
                                text = "✉ Ссылка отправлена",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 6.dp),
                            )
                        } else {
                            androidx.compose.material3.TextButton(onClick = onRestoreLink) {
                                RestoreLinkButtonLabel()
                            }
                        }
                    }
                    else -> {}
                }
                // The profile button follows the filter-specific actions for every filter,
                // Approved included.
                androidx.compose.material3.TextButton(onClick = onProfile) {
                    ProfileButtonLabel()
                }
            }
        }
    }
}

/**
 * The error flag switches both the icon (close instead of check) and the colour (error instead of
 * primary) for the icon and the text.
 */
@Composable
private fun SmallTextButton(label: String, onClick: () -> Unit, error: Boolean = false) {
    androidx.compose.material3.TextButton(onClick = onClick) {
        if (error) {
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        } else {
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(4.dp))
        androidx.compose.material3.Text(
            text = label,
            color = if (error) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The when covers all four enum values with no else branch. Adding a new status therefore fails to
 * compile until it gets a text here.
 */
internal fun emptyText(f: JoinRequestStatusFilter): String = when (f) {
    JoinRequestStatusFilter.Pending -> "Ожидающих заявок нет."
    JoinRequestStatusFilter.Approved -> "Одобренных заявок нет."
    JoinRequestStatusFilter.Rejected -> "Отклонённых заявок нет."
    JoinRequestStatusFilter.AutoRejected -> "Авто-отклонённых заявок нет."
}

/**
 * Parses an ISO-8601 timestamp with an offset and returns the elapsed time in the largest fitting
 * unit, truncated by integer division. For example, 7260 seconds ago gives 7260 / 3600 = 2, so "2
 * ч. назад". An empty input returns an empty string, and an unparsable one is returned unchanged.
 */
private fun formatTimeAgo(iso: String): String {
    if (iso.isEmpty()) return ""
    return try {
        val t = java.time.OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        // A timestamp in the future makes secs negative, which falls into the first branch and
        // shows a negative number of seconds.
        val secs = (System.currentTimeMillis() - t) / 1000
        when {
            secs < 60 -> "$secs сек. назад"
            secs < 3600 -> "${secs / 60} мин. назад"
            secs < 86400 -> "${secs / 3600} ч. назад"
            else -> "${secs / 86400} дн. назад"
        }
    } catch (_: Exception) { iso }
}

/**
 * Shared label and text contents, each invoked like a composable. The restore dialog uses the
 * first four, and RequestRow uses the restore-link and profile button labels.
 */
private val SendRestoreLinkLabel = ComposableSingletonsJoinRequestsScreenKt.lambda_4
private val CancelLabel = ComposableSingletonsJoinRequestsScreenKt.lambda_5
private val RestoreLinkTitle = ComposableSingletonsJoinRequestsScreenKt.lambda_6
private val RestoreLinkText = ComposableSingletonsJoinRequestsScreenKt.lambda_7
private val RestoreLinkButtonLabel = ComposableSingletonsJoinRequestsScreenKt.lambda_8
private val ProfileButtonLabel = ComposableSingletonsJoinRequestsScreenKt.lambda_9

@Composable
private fun JoinRequestsTitle(chatName: String) {
    Column {
        androidx.compose.material3.Text("Заявки на вступление")
        // The chat name subtitle is drawn only when it has visible characters, so a blank name
        // leaves just the title.
        if (chatName.isNotBlank()) {
            androidx.compose.material3.Text(chatName, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}

@Composable
private fun BackNavigation(onBack: () -> Unit) {
    // The icon content is supplied as a shared composable value instead of an inline lambda.
    androidx.compose.material3.IconButton(onClick = onBack, content = ComposableSingletonsJoinRequestsScreenKt.lambda_1)
}

// Массовый выбор доступен только на вкладке ожидающих.
@Composable
private fun JoinRequestsActions(filter: JoinRequestStatusFilter, vm: JoinRequestsViewModel, bulkMode: Boolean) {
    if (filter == JoinRequestStatusFilter.Pending) {
        // The same button enters and leaves bulk mode through toggleBulk. Its label reads "Готово"
        // while bulk mode is on and "Выбрать" while it is off.
        androidx.compose.material3.TextButton(onClick = vm::toggleBulk) {
            androidx.compose.material3.Text(if (bulkMode) "Готово" else "Выбрать")
        }
    }
}

/**
 * Each value is wrapped in rememberUpdatedState, so BulkActionsBar reads the latest bulk mode,
 * filter and selection through State objects, even from callbacks or coroutines created during an
 * earlier recomposition.
 */
@Composable
private fun JoinRequestsBottomBar(
    bulkMode: Boolean,
    filter: JoinRequestStatusFilter,
    selected: Set<String>,
    vm: JoinRequestsViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHost: SnackbarHostState,
) = BulkActionsBar(
    rememberUpdatedState(bulkMode), rememberUpdatedState(filter), rememberUpdatedState(selected), vm, scope, snackbarHost,
)
