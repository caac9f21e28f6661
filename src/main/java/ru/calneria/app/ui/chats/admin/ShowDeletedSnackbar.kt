/*
 * Shows a snackbar naming the deleted role; invoking it suspends until that snackbar is dismissed.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState
import ru.calneria.app.data.api.ChatRoleInfo

private class ShowDeletedSnackbar(
    private val snackbarHost: SnackbarHostState,
    private val target: ChatRoleInfo,
) {
    suspend operator fun invoke() {
        snackbarHost.showSnackbar("Роль «${target.name}» удалена")
    }
}
