/*
 * Shows the paired chats of one main chat and lets the user attach, freeze and delete them. A
 * per-chat view model supplies the list, loading, error, role and preset-role flows, and actions
 * go back to it as calls that report through callbacks. The screen owns three dialog states. The
 * attach flag and the freeze and delete targets are read here to show dialogs, and the freeze and
 * delete target states are also handed to the content. Results come back as snackbars launched in
 * a scope remembered with the composition. The attach button is hidden once five paired chats are
 * active.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.R
import ru.calneria.app.data.api.PairedDto

/**
 * Bundle settings screen — full-screen namespace aggregating paired chats.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BundleSettingsScreen(
    mainChatId: String,
    onBack: () -> Unit,
    onOpenPairedVisibility: (String) -> Unit,
) {
    // The key includes mainChatId, so each main chat gets its own view model in the store, and
    // returning to the same chat reuses it. The factory builds the model with that id for any
    // requested class, which is why the cast is unchecked.
    val model: PairedBundleViewModel = viewModel(
        key = "paired-bundle:$mainChatId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PairedBundleViewModel(mainChatId) as T
        },
    )
    // The State object is kept as well as its delegated value. The content receives the State,
    // while pairedList is read here only to count active chats.
    val pairedState = model.paired.collectAsState()
    val pairedList by pairedState
    // These are passed on as State objects rather than values, so the content reads the current
    // value itself when it composes.
    val isLoading = model.loading.collectAsState()
    val error = model.error.collectAsState()
    val rolesList = model.roles.collectAsState()
    val presetRoleIds = model.presetRoleIds.collectAsState()

    // The snackbar host and the coroutine scope survive recomposition. showSnackbar suspends, so
    // every message below is launched in this scope.
    val snackbar = androidx.compose.runtime.remember { androidx.compose.material3.SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var showAttachDialog by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // A non-null target opens the freeze dialog and null closes it. The same State object goes to
    // the content, so a write from either side shows or hides the dialog below.
    val confirmFreezeState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<PairedDto?>(null) }
    var confirmFreeze by confirmFreezeState
    val confirmDeleteState = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<PairedDto?>(null) }
    var confirmDelete by confirmDeleteState
    // Only unfrozen chats count toward the limit. For example, six paired chats with two frozen
    // give 4 active, so atLimit is false and the add button stays visible; with five unfrozen it
    // is hidden.
    val activePairedCount = pairedList.count { it.frozenAt == null }
    // No more paired chats can be attached once 5 of them are active.
    val atLimit = activePairedCount >= 5

    // The content call returns a function that is applied to the scaffold's inner padding, so the
    // list sits below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.bundle_title_default)) },
                navigationIcon = { BackButtonContent(onBack)() },
            )
        },
        snackbarHost = { androidx.compose.material3.SnackbarHost(snackbar) },
        floatingActionButton = {
            // Прячем при достижении лимита активных парных чатов.
            if (!atLimit) {
                // Tapping only raises the flag; the dialog itself is composed after the Scaffold.
                ExtendedFloatingActionButton(
                    text = { Text(stringResource(R.string.bundle_fab_add_paired)) },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    onClick = { showAttachDialog = true },
                )
            }
        },
    ) { innerPadding ->
        BundleSettingsScreenContent(
            loadingDelegate = isLoading,
            pairedDelegate = pairedState,
            activeCount = activePairedCount,
            onOpenPairedVisibility = onOpenPairedVisibility,
            confirmFreezeDelegate = confirmFreezeState,
            vm = model,
            scope = scope,
            snackbarHost = snackbar,
            confirmDeleteDelegate = confirmDeleteState,
            rolesDelegate = rolesList,
            presetSelectedDelegate = presetRoleIds,
            errorDelegate = error,
        )(innerPadding)
    }

    if (showAttachDialog) {
        // On an error the dialog stays open, so the user can change the name and retry. Only a
        // returned paired chat closes it. If both callback arguments are null, nothing happens and
        // the dialog remains.
        AttachPairedDialog(
            onDismiss = { showAttachDialog = false },
            onSubmit = { name, isPrivate ->
                model.attach(name, isPrivate) { paired, err ->
                    when {
                        err != null -> scope.launch {
                            snackbar.showSnackbar("Не удалось прикрепить парный чат: $err")
                        }
                        paired != null -> {
                            showAttachDialog = false
                            scope.launch {
                                snackbar.showSnackbar("Парный чат «${paired.name}» прикреплён")
                            }
                        }
                    }
                }
            },
        )
    }

    // The target is cleared before freeze is called, so the dialog closes at once whatever the
    // result. The outcome arrives later only as a snackbar.
    confirmFreeze?.let { target ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmFreeze = null },
            title = { Text("Заморозить «${target.name}»?") },
            text = {
                Text("Парный чат получит frozen_at. Создание новых сообщений через парный чат будет заблокировано; историю можно читать.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmFreeze = null
                        model.freeze(target.pairedChatId) { err ->
                            if (err != null) {
                                scope.launch {
                                    snackbar.showSnackbar("Не удалось заморозить: $err")
                                }
                            } else {
                                scope.launch { snackbar.showSnackbar("Парный чат заморожен") }
                            }
                        }
                    },
                ) { Text("Заморозить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmFreeze = null }) { Text("Отмена") }
            },
        )
    }

    // This follows the same order as freezing: the dialog closes first, then delete runs with the
    // entered password, and an error is shown as a snackbar saying deletion was cancelled.
    confirmDelete?.let { target ->
        PairedDeleteDialog(
            name = target.name,
            onDismiss = { confirmDelete = null },
            onConfirm = { password ->
                confirmDelete = null
                model.delete(target.pairedChatId, password) { err ->
                    if (err != null) {
                        scope.launch {
                            snackbar.showSnackbar("Удаление отменено: $err")
                        }
                    } else {
                        scope.launch { snackbar.showSnackbar("Парный чат удалён") }
                    }
                }
            },
        )
    }
}

/**
 * This is the shared section title style: small title type, semibold, padded to line up with the
 * rows.
 */
@Composable
internal fun SectionHeader(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A single frozenAt check drives both the status line and the middle button. A frozen chat shows
 * error-coloured status text and an unfreeze (Refresh) button, while an active one shows an
 * ordinary status and a freeze (Lock) button. Settings and delete are always present. The row only
 * forwards taps; the caller decides what they do.
 */
@Composable
internal fun PairedRow(
    paired: PairedDto,
    onSettings: () -> Unit,
    onFreeze: () -> Unit,
    onUnfreeze: () -> Unit,
    onDelete: () -> Unit,
) {
    val frozen = paired.frozenAt != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all width left over, so the icon buttons stay at
        // the right edge even with long names.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // ifEmpty replaces only an exactly empty name with the untitled placeholder. A
                // name made of spaces is shown as is.
                Text(
                    paired.name.ifEmpty { "Без названия" },
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The lock icon appears only for private chats, with a spacer keeping it off the
                // name.
                if (paired.isPrivate) {
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = "Приватный",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Text(
                if (frozen) "Заморожен" else "Активен",
                color = if (frozen) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        IconButton(onClick = onSettings) { Icon(Icons.Default.Settings, contentDescription = null) }
        if (frozen) {
            IconButton(onClick = onUnfreeze) { Icon(Icons.Default.Refresh, contentDescription = null) }
        } else {
            IconButton(onClick = onFreeze) { Icon(Icons.Default.Lock, contentDescription = null) }
        }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = null) }
    }
}

/**
 * Chips wrap onto new lines as width runs out. Each pair is (id, label): the label is displayed,
 * and the id is checked against selected and passed to onToggle. The caller owns the selection, so
 * a chip only changes when the caller updates selected.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun FlowChips(roles: List<Pair<String, String>>, selected: Set<String>, onToggle: (String) -> Unit) {
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        roles.forEach { (id, label) ->
            androidx.compose.material3.FilterChip(
                selected = selected.contains(id),
                onClick = { onToggle(id) },
                label = { Text(label) },
            )
        }
    }
}

// Прикрепление нового парного чата: название (до 128 символов) и признак приватности.
@Composable
private fun AttachPairedDialog(onDismiss: () -> Unit, onSubmit: (name: String, isPrivate: Boolean) -> Unit) {
    // Both fields are remembered inside the dialog, so they reset each time the dialog leaves and
    // re-enters composition.
    var name by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    var isPrivate by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bundle_fab_add_paired)) },
        text = {
            Column {
                // An edit that would exceed 128 characters is dropped whole, not truncated. A
                // paste that would make 130 characters leaves the previous text unchanged.
                androidx.compose.material3.OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 128) name = it },
                    label = { Text("Название") },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    androidx.compose.material3.Checkbox(checked = isPrivate, onCheckedChange = { isPrivate = it })
                    Text("Приватный")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(name.trim(), isPrivate) }, enabled = name.isNotBlank()) { Text("Прикрепить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

// Удаление парного чата подтверждается паролем.
@Composable
private fun PairedDeleteDialog(name: String, onDismiss: () -> Unit, onConfirm: (password: String) -> Unit) {
    // The password is sent untrimmed. Confirm needs only a non-empty value, so a password of
    // spaces is accepted. Because the caller removes the dialog on confirm, the field is empty the
    // next time it opens.
    var password by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Удалить «$name»?") },
        text = {
            androidx.compose.material3.OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(password) }, enabled = password.isNotEmpty()) {
                Text("Удалить", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
