/*
 * Shows a bottom bar with the selection count and bulk approve and reject buttons. Both actions
 * run through the view model. Neither call passes request ids, so the view model decides which
 * requests are affected. Each callback reports a success count, a failure count and an optional
 * error, which become a snackbar launched in the caller's scope. The inputs are Compose State
 * objects, and reading their values here recomposes the bar whenever bulk mode, the filter or the
 * selection changes.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun BulkActionsBar(
    bulk: androidx.compose.runtime.State<Boolean>,
    filter: androidx.compose.runtime.State<JoinRequestStatusFilter>,
    selected: androidx.compose.runtime.State<Set<String>>,
    vm: JoinRequestsViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHost: SnackbarHostState,
) {
    // All three conditions must hold, or nothing is composed. For example, bulk mode with the
    // Pending filter but zero selected ids shows no bar, and so does a non-Pending filter with a
    // selection.
    if (bulk.value && filter.value == JoinRequestStatusFilter.Pending && selected.value.isNotEmpty()) {
        BottomAppBar {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Выбрано: ${selected.value.size}")
                // The weighted spacer takes the free width, so the count stays left and the two
                // buttons sit at the right end.
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = {
                        vm.approveBulk { ok, failed, error ->
                            if (error != null) {
                                scope.launch { showErrorSnackbar(snackbarHost, error) }
                            } else {
                                scope.launch { snackbarHost.showSnackbar("Одобрено: $ok, не удалось: $failed") }
                            }
                        }
                    },
                ) { Text("Одобрить") }
                // Mirrors the approve button, calling rejectBulk and showing the summary with the
                // rejected count.
                TextButton(
                    onClick = {
                        vm.rejectBulk { ok, failed, error ->
                            if (error != null) {
                                scope.launch { showErrorSnackbar(snackbarHost, error) }
                            } else {
                                scope.launch { snackbarHost.showSnackbar("Отклонено: $ok, не удалось: $failed") }
                            }
                        }
                    },
                ) { Text("Отклонить") }
            }
        }
    }
}
