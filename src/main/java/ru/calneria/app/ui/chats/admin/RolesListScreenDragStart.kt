/*
 * Starts a drag for a custom role by storing its id as the dragged row and zeroing the shared
 * offset. Builtin roles are skipped.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenDragStart(
    private val role: ChatRoleInfo,
    private val draggingIdState: MutableState<String?>,
    private val dragOffsetYState: MutableState<Float>
) : Function0<Unit> {
    override fun invoke() {
        if (role.isBuiltin) return
        draggingIdState.value = role.roleId
        // A leftover offset from an earlier drag would otherwise trigger swaps at once.
        dragOffsetYState.value = 0f
    }
}
