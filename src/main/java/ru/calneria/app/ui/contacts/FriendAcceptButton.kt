package ru.calneria.app.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

/**
 * Holds every screen state so a successful accept can pass them all to reload.
 */
internal class FriendAcceptButton(
    private val scope: CoroutineScope,
    private val request: FriendRequestItem,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val tabState: MutableIntState,
    private val friendsState: MutableState<List<FriendItem>>,
    private val incomingState: MutableState<List<FriendRequestItem>>,
    private val outgoingState: MutableState<List<FriendRequestItem>>,
) : @Composable () -> Unit {
    /**
     * Acceptance is keyed by the request's id, not its userId; exceptions thrown by reload are
     * caught and reported through errorState too.
     */
    @Composable
    override fun invoke() {
        // Ошибки записываются в errorState; список перезагружается только после успешного принятия
        TextButton(onClick = { scope.launch { try { TransportManager.api.friendAccept(request.id); reload(scope, isLoadingState, errorState, tabState, friendsState, incomingState, outgoingState) } catch (e: Exception) { errorState.value = e.message ?: e.toString() } } }) { Text("Принять") }
    }
}
