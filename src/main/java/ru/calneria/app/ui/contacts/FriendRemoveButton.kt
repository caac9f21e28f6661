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
 * Holds every screen state so a successful removal can pass them all to reload.
 */
internal class FriendRemoveButton(
    private val scope: CoroutineScope,
    private val friend: FriendItem,
    private val isLoadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val tabState: MutableIntState,
    private val friendsState: MutableState<List<FriendItem>>,
    private val incomingState: MutableState<List<FriendRequestItem>>,
    private val outgoingState: MutableState<List<FriendRequestItem>>,
) : @Composable () -> Unit {
    /**
     * Removal is keyed by the friend's userId; any exception thrown by reload is also caught and
     * reported through errorState.
     */
    @Composable
    override fun invoke() {
        // Ошибки записываются в errorState; список перезагружается только после успешного удаления
        TextButton(onClick = { scope.launch { try { TransportManager.api.friendRemove(friend.userId); reload(scope, isLoadingState, errorState, tabState, friendsState, incomingState, outgoingState) } catch (e: Exception) { errorState.value = e.message ?: e.toString() } } }) { Text("Удалить") }
    }
}
