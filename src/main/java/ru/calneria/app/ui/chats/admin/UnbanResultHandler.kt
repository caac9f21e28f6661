/*
 * Turns the unban callback's result into a snackbar launched in scope, since showSnackbar
 * suspends: a non-null err is shown verbatim, and null shows a success message with name.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun UnbanResultHandler(
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    name: String,
): (String?) -> Unit = { err ->
    if (err != null) {
        scope.launch { snackbarHost.showSnackbar(err) }
    } else {
        scope.launch { snackbarHost.showSnackbar("«$name» разбанен") }
    }
}
