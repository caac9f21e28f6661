/*
 * Sends an accept or decline for one incoming invite, shows a snackbar, then reloads the incoming
 * list. Only the network call is moved to the IO dispatcher.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.transport.TransportManager

internal suspend fun respondToInvite(
    snackbarHostState: SnackbarHostState,
    accept: Boolean,
    invite: IncomingInvite,
    incoming: MutableState<List<IncomingInvite>>,
    error: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            TransportManager.api.respondOrgInvite(invite.inviteId, accept)
        }
        // showSnackbar suspends until the snackbar is dismissed, so the reload waits for it.
        snackbarHostState.showSnackbar(if (accept) {
            "\u041f\u0440\u0438\u0433\u043B\u0430\u0448\u0435\u043D\u0438\u0435 \u043F\u0440\u0438\u043D\u044F\u0442\u043E"
        } else {
            "\u041F\u0440\u0438\u0433\u043B\u0430\u0448\u0435\u043D\u0438\u0435 \u043E\u0442\u043A\u043B\u043E\u043D\u0435\u043D\u043E"
        })
        // The reload runs only after a successful response. Exceptions it throws fall into the
        // catch below.
        loadIncoming(incoming, error)
    } catch (e: Exception) {
        val it = e
        snackbarHostState.showSnackbar("\u041E\u0448\u0438\u0431\u043A\u0430: " + it.message)
    }
}
