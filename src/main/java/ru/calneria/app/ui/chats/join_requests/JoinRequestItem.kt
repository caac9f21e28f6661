package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.JoinRequestDto

// One join request row followed by a divider.
@Composable
internal fun JoinRequestItem(
    scope: LazyItemScope,
    index: Int,
    items: List<JoinRequestDto>,
    onOpenProfile: (String) -> Unit,
    filterState: State<JoinRequestStatusFilter>,
    bulkState: State<Boolean>,
    selectedState: State<Set<String>>,
    vm: JoinRequestsViewModel,
    coroutineScope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    confirmRestoreState: MutableState<JoinRequestDto?>,
) {
    // index must be valid for items, which the list scope supplies.
    val dto = items[index]
    // Selection mode holds only while bulk mode is on and the filter is Pending; selection is
    // tracked by requestId. Approve and reject show err, or a fixed success text. Restore only
    // stores dto for confirmation.
    RequestRow(
        request = dto,
        filter = ((filterState.value)),
        bulkMode = ((bulkState.value)) && (((filterState.value))) == JoinRequestStatusFilter.Pending,
        isSelected = ((selectedState.value)).contains(dto.requestId),
        onSelect = { vm.toggleSelected(dto.requestId) },
        onApprove = {
            vm.approve(dto.requestId) { err ->
                if (err != null) coroutineScope.launch { snackbarHost.showSnackbar(err) }
                else coroutineScope.launch { snackbarHost.showSnackbar("Одобрено и отправлено поздравление") }
            }
        },
        onReject = {
            vm.reject(dto.requestId) { err ->
                if (err != null) coroutineScope.launch { snackbarHost.showSnackbar(err) }
                else coroutineScope.launch { snackbarHost.showSnackbar("Заявка отклонена") }
            }
        },
        onProfile = { onOpenProfile(dto.userId) },
        onRestoreLink = { confirmRestoreState.value = dto },
    )
    // Every row, including the last, is followed by a divider.
    HorizontalDivider()
}
