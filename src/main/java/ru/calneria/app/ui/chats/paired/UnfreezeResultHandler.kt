/*
 * Turns an unfreeze result into a snackbar: null means success and shows the fixed message, while
 * any other string is shown as the error. Because showing a snackbar suspends, each one runs in
 * its own coroutine launched on the given scope, so the caller is not held.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UnfreezeResultHandler(
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if (s != null) {
            scope.launch { showUnfreezeErrorSnackbar(snackbarHost, s) }
        } else {
            scope.launch { showUnfrozenSnackbar(snackbarHost) }
        }
    }
}
