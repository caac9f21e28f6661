/*
 * Lays out the padded body of the join-requests screen from top to bottom: a row of filter chips,
 * a divider, then a spinner, an empty-state message or a lazy list of request rows, and last an
 * optional error line. Choosing a chip goes straight to the view model's setFilter. Each row gets
 * the view model, the coroutine scope, the snackbar host and the shared restore-confirmation
 * state, so it can act on its own request. The rows come from list, while byStatus only feeds the
 * chips.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import ru.calneria.app.data.api.JoinRequestDto

@Composable
internal fun JoinRequestsScreenPaddedContent(
    padding: PaddingValues,
    filter: JoinRequestStatusFilter,
    byStatus: Map<JoinRequestStatusFilter, List<JoinRequestDto>>,
    loading: Boolean,
    list: List<JoinRequestDto>,
    bulk: Boolean,
    selected: Set<String>,
    onOpenProfile: (String) -> Unit,
    vm: JoinRequestsViewModel,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
    confirmRestore: MutableState<JoinRequestDto?>,
    error: String?,
) {
    // Wrapping filter, bulk and selected in rememberUpdatedState lets long-lived lambdas inside
    // each row read the latest value rather than the one captured when that row first composed.
    val filterState = rememberUpdatedState(filter)
    val bulkState = rememberUpdatedState(bulk)
    val selectedState = rememberUpdatedState(selected)
    Column(Modifier.fillMaxSize().padding(padding)) {
        FilterChipsRow(
            byStatus = byStatus,
            current = filter,
            onSelect = vm::setFilter,
        )
        HorizontalDivider()
        when {
            // The spinner shows only when loading and nothing is shown yet; while a reload runs
            // with a non-empty list, the old rows stay visible.
            loading && list.isEmpty() -> {
                Box(
                    Modifier.weight(1f).fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            list.isEmpty() -> {
                Box(
                    Modifier.weight(1f).fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        emptyText(filter),
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            else -> {
                // weight(1f) gives the list only the height left over, so the error text below it
                // stays on screen.
                LazyColumn(Modifier.weight(1f)) {
                    // Keying by requestId ties each row's state to its request when items are
                    // removed or reordered; LazyColumn throws on duplicate keys, so ids must be
                    // unique in list.
                    items(list.size, key = { list[it].requestId }) { index ->
                        JoinRequestItem(
                            scope = this,
                            index = index,
                            items = list,
                            onOpenProfile = onOpenProfile,
                            filterState = filterState,
                            bulkState = bulkState,
                            selectedState = selectedState,
                            vm = vm,
                            coroutineScope = scope,
                            snackbarHost = snackbarHost,
                            confirmRestoreState = confirmRestore,
                        )
                    }
                }
            }
        }
        // Shown below whichever branch above was chosen.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
