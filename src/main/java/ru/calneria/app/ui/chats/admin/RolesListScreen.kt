/*
 * Shows a chat's roles from a view model and lets the user reorder custom roles by long-press drag
 * or arrow buttons, open the editor, delete a role after a confirmation dialog, and open the
 * action log. RolesListScreen collects roles, loading and error from RolesListViewModel and copies
 * the roles into a local snapshot list. Both dragging and the arrow buttons change that local list
 * in place. RoleRow draws one role and reports taps and gestures back through callbacks.
 * commitReorder turns the moved role's new position into one sort order value taken from a
 * neighbour, sends it with ApiEndpoints.chatRoleUpdate and refreshes. On failure it puts the view
 * model's roles back into the local list and shows a snackbar.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo
import ru.calneria.app.transport.TransportManager

/**
 * Экран ролей чата: список ролей с перестановкой перетаскиванием и кнопками вверх/вниз,
 * создание и редактирование ролей, переход к журналу действий.
 *
 * Кнопка создания роли показывается только при наличии разрешения `manage_roles`.
 *
 * Источник истины — список из [RolesListViewModel]; для перетаскивания держим локальный
 * список `localOrder`, который пересобирается из [RolesListViewModel.roles] при каждом его
 * изменении, если в этот момент не идёт жест.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RolesListScreen(
    chatId: String,
    onBack: () -> Unit,
    onOpenEditor: (String?) -> Unit,
    onOpenAdminLog: () -> Unit,
) {
    // Falls back to an empty string when no user id is saved; both ShowIfPermission checks below
    // receive this value.
    val myId = TransportManager.savedUserId.orEmpty()
    // viewModel() returns the instance already stored for this owner, so the factory runs only
    // when no instance exists yet, and chatId is read at that moment.
    val vm: RolesListViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast is unchecked because the factory builds a RolesListViewModel whatever
                // modelClass is requested.
                return RolesListViewModel(chatId) as T
            }
        },
    )
    // Each of these three flows is collected as Compose state, so a new value recomposes the
    // screen.
    val roles by vm.roles.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()

    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Holds the role waiting for delete confirmation; while it is non-null the AlertDialog at the
    // end of this function is shown.
    var confirmDelete by remember { mutableStateOf<ChatRoleInfo?>(null) }

    // Локальный список для перестановки. Пересобирается из `roles` при каждом их изменении,
    // но не во время жеста (draggingId != null), иначе перестановка посреди жеста сбила бы
    // перетаскиваемую строку.
    val localOrder = remember { mutableStateListOf<ChatRoleInfo>() }
    // Id of the role being dragged, or null when no gesture is active; the LaunchedEffect checks
    // it before rebuilding localOrder.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // Pixels the dragged row has moved since its last slot change; RoleRow draws it as
    // translationY on the dragged row only.
    var dragOffset by remember { mutableStateOf(0f) }
    // Высота строки, на которую сдвигается роль при перетаскивании.
    val rowHeightPx = with(LocalDensity.current) { 72.dp.toPx() }
    // Restarts whenever roles changes. An update that arrives during a drag is skipped here,
    // because rebuilding the list mid-gesture would move the row away from the finger.
    LaunchedEffect(roles) {
        if (draggingId == null) {
            localOrder.clear()
            localOrder.addAll(roles)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbar) },
        topBar = {
            TopAppBar(
                title = { Text("Роли чата") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    ShowIfPermission(chatId, myId, "manage_roles") {
                        IconButton(onClick = onOpenAdminLog) {
                            Icon(Icons.Default.History, contentDescription = "Журнал действий")
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ShowIfPermission(chatId, myId, "manage_roles") {
                FloatingActionButton(onClick = { onOpenEditor(null) }) {
                    Icon(Icons.Default.Add, contentDescription = "Создать роль")
                }
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The branches are checked in order: the spinner and the error text appear only while
            // localOrder is empty, so rows already loaded stay visible during a reload or after an
            // error.
            when {
                loading && localOrder.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                error != null && localOrder.isEmpty() ->
                    Text(
                        error.orEmpty(),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp),
                    )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying items by roleId keeps each row's state, including its running
                    // pointerInput gesture, attached to the role as it changes index, so a drag
                    // continues across swaps.
                    items(localOrder, key = { it.roleId }) { role ->
                        RoleRow(
                            role = role,
                            isDragging = draggingId == role.roleId,
                            dragOffset = dragOffset,
                            onEdit = { onOpenEditor(role.roleId) },
                            onDelete = { confirmDelete = role },
                            onMoveUp = {
                                val from = localOrder.indexOfFirst { it.roleId == role.roleId }
                                if (from > 0 && !localOrder[from - 1].isBuiltin) {
                                    // removeAt returns the role, and re-inserting it one index
                                    // earlier swaps it with the row above. For example, [A, B, C]
                                    // with B at 1 becomes [A, C] and then [B, A, C]. The last
                                    // argument is B's index among non-builtin roles after the
                                    // move.
                                    localOrder.add(from - 1, localOrder.removeAt(from))
                                    commitReorder(
                                        localOrder, scope, vm, snackbar, role.roleId,
                                        localOrder.filter { !it.isBuiltin }.indexOfFirst { it.roleId == role.roleId },
                                    )
                                }
                            },
                            onMoveDown = {
                                val from = localOrder.indexOfFirst { it.roleId == role.roleId }
                                if (from >= 0 && from < localOrder.lastIndex && !localOrder[from + 1].isBuiltin) {
                                    // Mirrors the move up; from < lastIndex makes sure a row
                                    // exists below, and a built-in neighbour blocks the swap.
                                    localOrder.add(from + 1, localOrder.removeAt(from))
                                    commitReorder(
                                        localOrder, scope, vm, snackbar, role.roleId,
                                        localOrder.filter { !it.isBuiltin }.indexOfFirst { it.roleId == role.roleId },
                                    )
                                }
                            },
                            onDragStart = {
                                draggingId = role.roleId
                                dragOffset = 0f
                            },
                            onDrag = { delta ->
                                dragOffset += delta
                                // Строка встаёт на соседнее место, когда смещение больше половины её высоты.
                                val from = localOrder.indexOfFirst { it.roleId == role.roleId }
                                if (dragOffset > rowHeightPx / 2 && from >= 0 && from < localOrder.lastIndex &&
                                    !localOrder[from + 1].isBuiltin
                                ) {
                                    // Once the offset passes half a row, the role moves one slot
                                    // down and one row height is taken off the offset, so its
                                    // drawn position stays under the finger. With rowHeightPx 180,
                                    // an offset of 100 swaps and becomes -80: the row is drawn 80
                                    // above a slot that is 180 lower, which is still +100 overall.
                                    localOrder.add(from + 1, localOrder.removeAt(from))
                                    dragOffset -= rowHeightPx
                                } else if (dragOffset < -rowHeightPx / 2 && from > 0 &&
                                    !localOrder[from - 1].isBuiltin
                                ) {
                                    // Same as the downward case, mirrored upward: the role moves
                                    // one slot up and one row height is added back to the offset.
                                    localOrder.add(from - 1, localOrder.removeAt(from))
                                    dragOffset += rowHeightPx
                                }
                            },
                            onDragEnd = {
                                val id = draggingId
                                draggingId = null
                                dragOffset = 0f
                                if (id != null) {
                                    // Drag state is cleared before committing, so localOrder can
                                    // be rebuilt from roles again. This runs once per gesture,
                                    // including a cancelled one, and sends a sort order even when
                                    // the role ended in its starting slot.
                                    commitReorder(
                                        localOrder, scope, vm, snackbar, id,
                                        localOrder.filter { !it.isBuiltin }.indexOfFirst { it.roleId == id },
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    // The confirm button clears confirmDelete before calling deleteRole, so the dialog closes at
    // once. The callback receives an error message, or null on success.
    confirmDelete?.let { role ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Удалить роль?") },
            text = {
                Text(
                    "«${role.name}» — назначения у участников будут сняты. " +
                        "Это действие нельзя отменить.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    vm.deleteRole(role.roleId) { errMsg ->
                        if (errMsg != null) {
                            // showSnackbar suspends, so it has to be launched in the screen's
                            // coroutine scope from this non-suspending callback.
                            scope.launch { snackbar.showSnackbar(errMsg) }
                        } else {
                            scope.launch {
                                snackbar.showSnackbar("Роль «${role.name}» удалена")
                            }
                        }
                    }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Завершение перестановки: берёт соседнюю роль относительно позиции [position] в списке
 * не-встроенных ролей, вычисляет по её sort_order новый sort_order роли [roleId] и
 * отправляет его на бэкенд, после чего обновляет список.
 */
internal fun commitReorder(
    localOrder: SnapshotStateList<ChatRoleInfo>,
    scope: CoroutineScope,
    vm: RolesListViewModel,
    snackbar: SnackbarHostState,
    roleId: String,
    position: Int,
) {
    // Only non-builtin roles count. If the role is no longer among them, nothing is sent. Every
    // caller passes a position equal to myIndex.
    val nonBuiltin = localOrder.filter { !it.isBuiltin }
    val myIndex = nonBuiltin.indexOfFirst { it.roleId == roleId }
    if (myIndex < 0) return
    // На первой позиции соседом считается следующая роль, иначе — предыдущая.
    val neighbour = nonBuiltin.getOrNull(
        if (position == 0) 1.coerceAtMost(nonBuiltin.lastIndex) else (position - 1).coerceAtLeast(0),
    ) ?: return
    // Worked example: [X(5), Y(7)] with X at position 0 gives neighbour Y and a new order of max(7
    // − 1, 0) = 6. With [A(1), C, B] and C at position 1, the neighbour is A and the new order is
    // 1 + 1 = 2. Only the moved role's value is sent.
    val neighbourOrder = neighbour.sortOrder
    val newOrder = if (position == 0) (neighbourOrder - 1).coerceAtLeast(0)
    else neighbourOrder + 1
    // Runs in the caller's scope, so it is cancelled when the screen leaves composition. The list
    // is refreshed on both success and failure.
    scope.launch {
        try {
            ApiEndpoints.chatRoleUpdate(roleId, sortOrder = newOrder)
            vm.refresh()
        } catch (e: Exception) {
            // Restores the view model's last known order, undoing the local move, before the
            // message is shown.
            localOrder.clear()
            localOrder.addAll(vm.roles.value)
            // A null exception message falls back to the REORDER_FAILED code before
            // humanizeAdminError is applied. showSnackbar suspends until the snackbar is dismissed
            // or times out, so the refresh below runs after that.
            snackbar.showSnackbar(humanizeAdminError(e.message ?: "REORDER_FAILED"))
            vm.refresh()
        }
    }
}

/**
 * A stateless row for one role: it draws the name, title, member count, color badge and action
 * buttons, and reports edits, deletes, moves and drag deltas to the caller. Built-in roles get a
 * chip, have no drag handle, move buttons or delete button, and do not detect drag gestures.
 */
@Composable
internal fun RoleRow(
    role: ChatRoleInfo,
    isDragging: Boolean,
    dragOffset: Float,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit,
) {
    val key = role.roleId
    ListItem(
        modifier = Modifier
            .graphicsLayer {
                // graphicsLayer changes only how the row is drawn, not its layout, so the offset
                // moves the dragged row without pushing its neighbours.
                if (isDragging) {
                    translationY = dragOffset
                    alpha = 0.8f
                }
            }
            .pointerInput(key, role.isBuiltin) {
                if (role.isBuiltin) return@pointerInput
                // Cancellation calls the same onDragEnd as a normal finish, so a cancelled drag
                // also commits the current order.
                detectDragGesturesAfterLongPress(
                    onDragStart = { onDragStart() },
                    onDragEnd = { onDragEnd() },
                    onDragCancel = { onDragEnd() },
                    onDrag = { change, delta ->
                        change.consume()
                        onDrag(delta.y)
                    },
                )
            },
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(role.name, fontWeight = FontWeight.SemiBold)
                if (role.isBuiltin) {
                    Spacer(Modifier.width(6.dp))
                    AssistChip(
                        onClick = {},
                        label = { Text("РОЛЬ ЧАТА", style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
        },
        supportingContent = {
            Column {
                val title = role.title
                // The title is optional; a null or blank title shows no line at all.
                if (!title.isNullOrBlank()) {
                    Text(title, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "Участников: ${role.memberCount}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        leadingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!role.isBuiltin) {
                    Icon(
                        Icons.Default.DragIndicator,
                        contentDescription = "Перетащить",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Circle filled with the color parsed from role.color, with the badge emoji
                // centred on it when one is set.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(parseHexColor(role.color)),
                    contentAlignment = Alignment.Center,
                ) {
                    val e = role.badgeEmoji
                    if (!e.isNullOrBlank()) Text(e, fontWeight = FontWeight.Bold)
                }
            }
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Move arrows are shown only for non-builtin roles; the callbacks also refuse to
                // swap with a built-in neighbour.
                if (!role.isBuiltin) {
                    IconButton(onClick = onMoveUp) {
                        Icon(Icons.Default.ArrowUpward, contentDescription = "Выше")
                    }
                    IconButton(onClick = onMoveDown) {
                        Icon(Icons.Default.ArrowDownward, contentDescription = "Ниже")
                    }
                }
                // Edit is offered for every role, built-in ones included, and calls onOpenEditor
                // with the role id.
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = "Редактировать")
                }
                // Built-in roles cannot be deleted from this screen, so the delete button is not
                // shown for them.
                if (!role.isBuiltin) {
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Default.Delete, contentDescription = "Удалить")
                    }
                }
            }
        },
    )
    // The divider follows each row, so the list also ends with one.
    HorizontalDivider()
}
