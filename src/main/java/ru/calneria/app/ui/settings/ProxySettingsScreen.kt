package ru.calneria.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import ru.calneria.app.proxy.ProxyEntry
import ru.calneria.app.proxy.ProxyManager

/** Список VLESS-прокси из [ProxyManager]: выбрать активный, добавить, удалить, прямое подключение. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProxySettingsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val entries = remember { mutableStateOf(ProxyManager.list()) }
    val activeId = remember { mutableStateOf(ProxyManager.active()?.id) }
    val snack = remember { mutableStateOf<String?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val textState = remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(snack.value) {
        snack.value?.let {
            snackbarHostState.showSnackbar(it)
            snack.value = null
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Прокси") }, navigationIcon = ProxySettingsBackButton(onBack)) },
        floatingActionButton = {
            FloatingActionButton(onClick = { textState.value = ""; showAddDialog.value = true }) {
                Icon(Icons.Default.Add, contentDescription = "Добавить прокси")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val items = entries.value
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            items(items.size, key = { items[it].id }) { index ->
                ProxyRowItem(items, activeId, scope, entries, snack)(this, index)
            }
            item { ProxySettingsButtonItem(scope, entries, activeId, snack)(this) }
        }
    }

    if (showAddDialog.value) {
        Dialog(onDismissRequest = { showAddDialog.value = false }) {
            Surface(shape = MaterialTheme.shapes.large) {
                AddProxyDialogContent(
                    textState,
                    onDismiss = { showAddDialog.value = false },
                    onAdd = { url -> scope.launch { addProxy(url, entries, activeId, snack, showAddDialog) } },
                )()
            }
        }
    }
}

@Composable
internal fun ProxyRow(entry: ProxyEntry, active: Boolean, onActivate: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onActivate).padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = active, onClick = onActivate)
        Column(Modifier.weight(1f)) {
            Text(entry.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                entry.url.substringBefore('#').substringBefore('?'),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Удалить") }
    }
}

internal object ProxySettingsComposables {
    val directButtonContent: @Composable RowScope.() -> Unit = { Text("Прямое подключение") }
}

/** Перечитывает список и активный прокси из [ProxyManager]. */
internal fun refreshProxies(entries: MutableState<List<ProxyEntry>>, activeId: MutableState<String?>) {
    entries.value = ProxyManager.list()
    activeId.value = ProxyManager.active()?.id
}

internal fun setSnackMessage(snack: MutableState<String?>, message: String) {
    snack.value = message
}

internal fun setShowAddDialog(showAddDialog: MutableState<Boolean>, show: Boolean) {
    showAddDialog.value = show
}

internal fun proxySettingsActiveId(activeId: MutableState<String?>): String? = activeId.value
