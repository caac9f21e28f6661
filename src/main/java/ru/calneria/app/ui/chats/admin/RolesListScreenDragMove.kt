/*
 * Drag callback that adds each vertical delta to a shared offset and reorders the local list as
 * that offset crosses half-row thresholds. Each swap shifts the offset by a full row so it stays
 * relative to the row's new slot.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenDragMove(
    private val role: ChatRoleInfo,
    private val rowHeightPx: Float,
    private val localOrder: SnapshotStateList<ChatRoleInfo>,
    private val dragOffsetYState: MutableState<Float>
) : Function1<Float, Unit> {
    override fun invoke(delta: Float) {
        // Builtin roles ignore drag deltas, so both offset and order stay unchanged.
        if (role.isBuiltin) return
        dragOffsetYState.value = dragOffsetYState.value + delta
        // Swap the dragged row with its neighbour each time the offset passes half a row height
        while (dragOffsetYState.value > rowHeightPx / 2f) {
            val idx = localOrder.indexOfFirst { it.roleId == role.roleId }
            // Stops when the role is missing, already last, or above a builtin row, so custom
            // roles cannot pass builtin ones.
            if (idx < 0 || idx >= localOrder.lastIndex || localOrder[idx + 1].isBuiltin) break
            val item = localOrder.removeAt(idx)
            localOrder.add(idx + 1, item)
            // With rowHeightPx 100 and offset 130, one swap leaves 30, which is below the 50
            // threshold, so the loop ends.
            dragOffsetYState.value = dragOffsetYState.value - rowHeightPx
        }
        while (dragOffsetYState.value < -rowHeightPx / 2f) {
            val idx = localOrder.indexOfFirst { it.roleId == role.roleId }
            // Upward moves stop at index 0 or beneath a builtin row.
            if (idx <= 0 || localOrder[idx - 1].isBuiltin) break
            val item = localOrder.removeAt(idx)
            localOrder.add(idx - 1, item)
            dragOffsetYState.value = dragOffsetYState.value + rowHeightPx
        }
    }
}
