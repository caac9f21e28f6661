/*
 * A click handler that asks the view model to unmute one user and then reports the result in a
 * snackbar.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.MuteEntry

internal class UnmuteAction(
    private val mute: MuteEntry,
    private val vm: SanctionsListViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        val userId = mute.userId
        // When there is no display name, the first 8 characters of the user ID are shown instead.
        val displayName = mute.displayName ?: userId.take(8)
        vm.unmute(userId) { error ->
            if (error != null) {
                // A non-null error is shown in place of the success text. showSnackbar suspends,
                // so each message runs in a coroutine launched in scope.
                scope.launch { snackbarHost.showSnackbar(error) }
                return@unmute
            }
            scope.launch { snackbarHost.showSnackbar("«$displayName» размьючен") }
        }
    }
}
