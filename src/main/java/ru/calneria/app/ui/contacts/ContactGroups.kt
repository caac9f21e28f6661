/*
 * Lists contact groups and lets the user create, rename, recolor and delete them. Groups and the
 * busy and error flags come from ContactGroupsViewModel. Three remembered values decide which
 * dialog is open: creating or a group under edit opens the shared GroupEditorDialog, and a group
 * marked for deletion opens a confirmation. Rows receive the editing and deleting holders so a tap
 * in a row can open either dialog. Create and update hand the view model a close callback, so the
 * editor stays open until the view model calls it.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.data.api.ContactGroupItem
import ru.calneria.app.ui.contacts.`ComposableSingletons$ContactGroupsScreenKt` as S

/** Цвета, из которых выбирается цвет группы. */
private val GROUP_COLORS = listOf("#E53935", "#FB8C00", "#FDD835", "#43A047", "#1E88E5", "#8E24AA")

/** Группы контактов: создание, переименование с цветом, удаление. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactGroupsScreen(onBack: () -> Unit, vm: ContactGroupsViewModel = viewModel()) {
    val groups by vm.groups.collectAsState()
    val busy by vm.busy.collectAsState()
    val error by vm.error.collectAsState()
    // A non-null value opens the editor prefilled from that group, while creating opens it empty.
    // If both were set, the editing target would win.
    val editing = remember { mutableStateOf<ContactGroupItem?>(null) }
    val creating = remember { mutableStateOf(false) }
    // The group awaiting delete confirmation; null hides that dialog.
    val deleting = remember { mutableStateOf<ContactGroupItem?>(null) }

    // Runs each time the screen enters composition, so the list is fetched again whenever it is
    // shown.
    LaunchedEffect(Unit) { vm.loadGroups() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = S.lambda_1,
                navigationIcon = { IconButton(onClick = onBack, content = S.lambda_2) },
                actions = { IconButton(onClick = { vm.clearError(); creating.value = true }, content = S.lambda_3) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // While the editor is open it shows the error itself, so the list hides it to avoid
            // showing it twice.
            if (editing.value == null && !creating.value) {
                error?.let { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by group id, so ids must be unique. The key adapter reads
                // groups[index], which stays in range because the count is groups.size.
                items(groups.size, key = ContactGroupKeyAt(groups) { it.id }) { index ->
                    ContactGroupsScreenItem(index, groups, editing, deleting)
                }
            }
        }
    }

    // The editor stays in composition only while a flag is set, so its remembered name and color
    // start again from the initial values each time it opens.
    if (creating.value || editing.value != null) {
        val target = editing.value
        GroupEditorDialog(
            initialName = target?.name ?: "",
            initialColor = target?.color,
            confirmLabel = if (target == null) "Создать" else "Сохранить",
            error = error,
            busy = busy,
            onDismiss = { creating.value = false; editing.value = null; vm.clearError() },
            onConfirm = { name, color ->
                val close = { creating.value = false; editing.value = null }
                if (target == null) vm.createGroup(name, color, close)
                else vm.updateGroup(target.id, name = name, color = color, onDone = close)
            },
        )
    }

    // The dialog closes at once, without waiting for deleteGroup to finish.
    deleting.value?.let { g ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = S.lambda_8,
            text = { Text(g.name) },
            confirmButton = {
                TextButton(onClick = { vm.deleteGroup(g.id); deleting.value = null }, content = S.lambda_6)
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }, content = S.lambda_7) },
        )
    }
}

@Composable
private fun GroupEditorDialog(
    initialName: String,
    initialColor: String?,
    confirmLabel: String,
    error: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String?) -> Unit,
) {
    // Seeded once when the dialog enters composition, so a later change to initialName while it is
    // open is ignored.
    val name = remember { mutableStateOf(initialName) }
    val color = remember { mutableStateOf(initialColor) }
    // Confirm sends the trimmed name with the chosen color or null; for example, "  Work " is sent
    // as "Work". The button is disabled while busy, so a second tap cannot submit again.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(confirmLabel) },
        text = {
            Column {
                OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = S.lambda_10, singleLine = true)
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The ring marks the chosen color by exact string match, so a stored "#e53935"
                    // in lower case gets no ring. A color can be picked but not cleared.
                    for (c in GROUP_COLORS) {
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(parseHex(c))
                                .border(3.dp, if (color.value == c) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
                                .clickable { color.value = c },
                        )
                    }
                }
                // The view model's error is shown inside the dialog, which stays open until the
                // view model calls its close callback.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.value.trim(), color.value) }, enabled = !busy) {
                GroupEditorConfirmText(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.lambda_9) },
    )
}
