package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.transport.TransportManager

/** Корзина документов: свои или организации; восстановление и удаление навсегда. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocsTrashScreen(
    orgId: String?,
    onBack: () -> Unit,
    vm: DocsViewModel = viewModel(),
) {
    val canManage = vm.canManageTrash.collectAsState()
    val trashItems = vm.trashItems.collectAsState()
    val scope = remember { mutableStateOf("mine") }
    val purgeOne = remember { mutableStateOf<TrashItem?>(null) }
    val purgeOneConfirm = remember { mutableStateOf("") }
    val purgeAllDialog = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf("") }

    // orgId is private to the view model and is set only through setOrg.
    LaunchedEffect(orgId) { vm.setOrg(orgId) }
    LaunchedEffect(orgId, scope.value) { vm.loadTrash(scope.value) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TrashTitle() },
                navigationIcon = { TrashNavigationIcon(onBack)() },
                actions = { TrashTopBarActions(orgId, canManage, purgeAllDialog)(this) },
            )
        },
    ) { padding ->
        DocsTrashScreenBody(canManage, scope, trashItems, vm, purgeOne, purgeOneConfirm)(padding)
    }

    purgeOneValue(purgeOne)?.let { item ->
        AlertDialog(
            onDismissRequest = { setPurgeOne(purgeOne, null) },
            title = { DeleteForeverQuestion() },
            text = {
                Column {
                    Text("Введите название документа: ${item.title}")
                    OutlinedTextField(
                        value = purgeOneConfirm.value,
                        onValueChange = { purgeOneConfirm.value = it },
                        singleLine = true,
                    )
                }
            },
            confirmButton = { DocsTrashPurgeButton(vm, purgeOneConfirm, purgeOne, scope)() },
            dismissButton = {
                TextButton(onClick = { setPurgeOne(purgeOne, null) }) { with(CancelTextButtonLabel) { invoke() } }
            },
        )
    }
    if (purgeAllDialog.value) {
        AlertDialog(
            onDismissRequest = { setPurgeAllDialog(purgeAllDialog, false) },
            title = { ClearTrashQuestion() },
            text = {
                Column {
                    ConfirmPhraseText()
                    OutlinedTextField(value = confirm.value, onValueChange = { confirm.value = it }, singleLine = true)
                }
            },
            confirmButton = { DocsTrashPurgeAllButton(vm, confirm, scope, purgeAllDialog)() },
            dismissButton = {
                TextButton(onClick = { setPurgeAllDialog(purgeAllDialog, false) }) { with(ClearTrashCancelLabel) { invoke() } }
            },
        )
    }
}

/** Строка корзины: название, срок хранения, восстановить и (владельцу или с правом) удалить навсегда. */
@Composable
internal fun TrashRow(item: TrashItem, canManage: Boolean, onRestore: () -> Unit, onPurge: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(item.title.ifBlank { "Без названия" }, style = MaterialTheme.typography.bodyLarge)
            Text(
                "Осталось дней: ${item.daysLeft}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = onRestore) { RestoreIcon() }
        if (canManage || item.ownerId == TransportManager.savedUserId) {
            IconButton(onClick = onPurge) { DeleteForeverIcon() }
        }
    }
}

internal object ComposableSingletonsDocsTrashScreen {
    val lambda6: @Composable RowScope.() -> Unit = { with(DeleteTextButtonLabel) { invoke() } }
    val lambda9: @Composable RowScope.() -> Unit = { with(DeleteAllTextButtonLabel) { invoke() } }
}

internal fun canManageValue(state: State<Boolean>): Boolean = state.value
internal fun scopeValue(state: MutableState<String>): String = state.value
internal fun itemsValue(state: State<List<TrashItem>>): List<TrashItem> = state.value
internal fun confirmValue(state: MutableState<String>): String = state.value
internal fun confirmTextValue(state: MutableState<String>): String = state.value
internal fun purgeOneValue(state: MutableState<TrashItem?>): TrashItem? = state.value
internal fun setPurgeOne(state: MutableState<TrashItem?>, value: TrashItem?) { state.value = value }
internal fun setPurgeAllDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
