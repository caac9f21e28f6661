/*
 * Renders the body of the roles admin screen from state that is passed in. It shows a centred
 * spinner during a load with no rows yet, and a centred error text when there is an error and no
 * rows. Otherwise it shows a lazy list of role rows. The class keeps no state of its own: the
 * list, the drag state, the delete confirmation, the view model, the scope and the snackbar host
 * all go unchanged to RoleItemContent for each row. Every branch reads Compose state, so a change
 * to any of it recomposes the body and can switch the branch.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.ChatRoleInfo

internal class RolesListScreenContent(
    private val localOrder: SnapshotStateList<ChatRoleInfo>,
    private val loading: State<Boolean>,
    private val error: State<String?>,
    private val onOpenEditor: (String?) -> Unit,
    private val rowHeightPx: Float,
    private val draggingId: MutableState<String?>,
    private val dragOffsetY: MutableState<Float>,
    private val confirmDelete: MutableState<ChatRoleInfo?>,
    private val vm: RolesListViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        when {
            // This case is checked first, so a load with an empty list shows the spinner even if
            // an error is also set; once rows exist, loading never hides them.
            loading.value && localOrder.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }
            // The error replaces the screen only when there is nothing to list; with rows present
            // the list is drawn and this text is not.
            error.value != null && localOrder.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(error.value!!, color = MaterialTheme.colorScheme.error)
                }
            }
            else -> {
                // The same scaffold padding as the other branches is applied here, plus 8dp of
                // vertical content padding and 4dp between rows.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Rows are taken by count and index, so each row reads its role from
                    // localOrder itself. Keys must be unique, because Compose throws on a repeated
                    // lazy-list key, and they let a row keep its state when a drag moves it.
                    items(
                        // Строки ключуются по id роли.
                        count = localOrder.size,
                        key = { i -> localOrder[i].roleId },
                    ) { index ->
                        RoleItemContent(
                            items = localOrder,
                            onOpenEditor = onOpenEditor,
                            rowHeightPx = rowHeightPx,
                            draggingId = draggingId,
                            dragOffsetY = dragOffsetY,
                            confirmDelete = confirmDelete,
                            vm = vm,
                            scope = scope,
                            snackbarHost = snackbarHost,
                            localOrder = localOrder,
                        )(this, index)
                    }
                }
            }
        }
    }
}
