/*
 * Draws one role row of a lazy list by index and wires its edit, delete, move and drag callbacks
 * to shared state. draggingId and dragOffsetY are shared by every row. localOrder holds the order
 * as it is being dragged, and the drag-end handler reads it to find the role's final position
 * before calling commitReorder.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.ChatRoleInfo

internal class RoleItemContent(
    private val items: List<ChatRoleInfo>,
    private val onOpenEditor: (String?) -> Unit,
    private val rowHeightPx: Float,
    private val draggingId: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val confirmDelete: MutableState<ChatRoleInfo?>,
    private val vm: RolesListViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
    private val localOrder: SnapshotStateList<ChatRoleInfo>
) {
    @Composable
    operator fun invoke(scope2: LazyItemScope, index: Int) {
        val info = items[index]
        // Only the row whose roleId matches draggingId takes the shared offset; every other row
        // draws at 0f.
        val isDragging = draggingId.value == info.roleId
        val offset = if (isDragging) dragOffsetY.value else 0f
        val onOpen = remember(onOpenEditor, info) { RolesListScreenEditAction(onOpenEditor, info) }
        val onDeleteReq = remember(info) { RolesListScreenDeleteAction(info, confirmDelete) }
        val onMoveUp = RolesListScreenMoveUpAction(vm, info, scope, snackbarHost)
        val onMoveDown = RolesListScreenMoveDownAction(vm, info, scope, snackbarHost)
        val onDragStart = remember(info) { RolesListScreenDragStart(info, draggingId, dragOffsetY) }
        val onDrag = remember(info, rowHeightPx) { RolesListScreenDragMove(info, rowHeightPx, localOrder, dragOffsetY) }
        // For built-in roles, the end of a drag does nothing.
        val onDragEnd: () -> Unit = {
            if (!info.isBuiltin) {
                val customs = localOrder.filter { !it.isBuiltin }
                // The index counts custom roles only. For example, with [built-in A, custom B,
                // custom C] and C dragged, current is 1.
                val current = customs.indexOfFirst { it.roleId == info.roleId }
                // The drag state is cleared before the commit, even when the role is not found.
                draggingId.value = null
                dragOffsetY.value = 0f
                // If current is -1, the role is missing from localOrder and nothing is committed.
                if (current >= 0) commitReorder(localOrder, scope, vm, snackbarHost, info.roleId, current)
            }
        }
        RoleRow(role = info, isDragging = isDragging, dragOffset = offset,
            onEdit = onOpen, onDelete = onDeleteReq,
            onMoveUp = onMoveUp, onMoveDown = onMoveDown,
            onDragStart = onDragStart, onDrag = onDrag, onDragEnd = onDragEnd)
    }
}
