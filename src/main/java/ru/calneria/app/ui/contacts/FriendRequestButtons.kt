package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

/**
 * Accept and decline action buttons for an incoming friend request.
 */
@Composable
internal fun FriendRequestButtons(
    req: FriendRequestItem,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    tab: MutableIntState,
    friends: MutableState<List<FriendItem>>,
    incoming: MutableState<List<FriendRequestItem>>,
    outgoing: MutableState<List<FriendRequestItem>>,
) {
    // "Accept" and "Decline" side by side as two TextButtons.
    Row {
        // Accept passes all of its state to acceptFriendRequest, running in a new coroutine on
        // scope.
        TextButton(
            onClick = {
                scope.launch { acceptFriendRequest(scope, req, isLoading, error, tab, friends, incoming, outgoing) }
            },
        ) { Text("Принять") }
        TextButton(
            onClick = {
                scope.launch {
                    // A failed decline sets error and ends the coroutine at once: the lists are not
                    // reloaded.
                    try {
                        TransportManager.api.friendDecline(req.id)
                    } catch (e: Exception) { error.value = e.message; return@launch }
                    // Runs only after a successful decline; a reload failure is swallowed, since
                    // the decline itself already went through.
                    try {
                        reload(scope, isLoading, error, tab, friends, incoming, outgoing)
                    } catch (e: Exception) { /* non-fatal */ }
                }
            },
        ) { Text("Отклонить") }
    }
}

/** Принять входящую заявку и перечитать списки; ошибка показывается в [error]. */
internal suspend fun acceptFriendRequest(
    scope: CoroutineScope,
    req: FriendRequestItem,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    tab: MutableIntState,
    friends: MutableState<List<FriendItem>>,
    incoming: MutableState<List<FriendRequestItem>>,
    outgoing: MutableState<List<FriendRequestItem>>,
) {
    try {
        TransportManager.api.friendAccept(req.id)
        reload(scope, isLoading, error, tab, friends, incoming, outgoing)
    } catch (e: Exception) {
        error.value = e.message
    }
}
