/*
 * Shows a document's version history: a list of versions, a banner for conflicting edits, and
 * dialogs for version labels and version settings. The list, the compare selection and the
 * settings all come from DocsVersionsViewModel state flows, and user actions call back into that
 * model. Navigation (back, diff, preview, rollback) is passed up through the lambdas given to the
 * screen. Only two flags decide which controls appear: canManage and canEdit.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Recomposes whenever any of the three collected flows emits. Both dialogs are placed after the
 * Scaffold, so they draw on top of it and are driven only by the local state below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionsListScreen(
    docId: String,
    canManage: Boolean,
    canEdit: Boolean,
    onBack: () -> Unit,
    onOpenDiff: () -> Unit,
    onOpenPreview: (String) -> Unit,
    onOpenRollback: (String) -> Unit,
    model: DocsVersionsViewModel = viewModel(),
) {
    val items by model.items.collectAsState()
    val selected by model.selectedForCompare.collectAsState()
    val settings by model.settings.collectAsState()
    // Keyed on docId, so this runs on first composition and again only when docId changes. It
    // loads the list before the settings, in that order, inside one coroutine.
    LaunchedEffect(docId) {
        model.load(docId)
        model.loadSettings(docId)
    }

    // Local UI state for the dialogs; remember keeps it across recompositions but not across
    // configuration changes.
    var settingsOpen by remember { mutableStateOf(false) }
    // Null means the label dialog is closed; otherwise it holds the id of the version being
    // labelled.
    var labelDialogFor: String? by remember { mutableStateOf(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("История черновика") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    if (canManage) {
                        // The settings dialog can only be opened from here, so it is reachable
                        // only for users with canManage.
                        IconButton(onClick = { settingsOpen = true }) {
                            Icon(Icons.Default.Settings, contentDescription = null)
                        }
                    }
                },
            )
        },
        bottomBar = {
            BottomAppBar {
                // Shows the current selection size against the two-version limit, for example
                // "1/2" after one checkbox is ticked.
                Text("Выбрано: ${selected.size}/2", modifier = Modifier.padding(horizontal = 16.dp))
                Spacer(Modifier.weight(1f))
                // Comparison needs exactly two selected versions, and the counter above shows this
                // limit. The pair is fetched in paragraph mode before the diff opens.
                Button(onClick = { model.compareSelected("paragraph"); onOpenDiff() }, enabled = selected.size == 2) { Text("Сравнить") }
            }
        },
    ) { paddingValues ->
        LazyColumn(modifier = Modifier.padding(paddingValues)) {
            // The banner is the first lazy item, so it scrolls with the list. It gets the full
            // item list and decides for itself whether to draw anything.
            item {
                ConflictBanner(items, canManage) { vid -> model.finalizeVersion(docId, vid) }
            }
            // Stable keys keep row state tied to the version id when the list changes; LazyColumn
            // requires these ids to be unique.
            items(items, key = { it.id }) { v ->
                VersionRowItem(
                    v = v,
                    isSelected = v.id in selected,
                    canEdit = canEdit,
                    canManage = canManage,
                    onToggleSelect = { model.toggleSelectForCompare(v.id) },
                    onOpenPreview = { onOpenPreview(v.id) },
                    onRollback = { onOpenRollback(v.id) },
                    onFinalize = { model.finalizeVersion(docId, v.id) },
                    onLabel = { labelDialogFor = v.id },
                )
            }
        }
    }

    // The dialog exists only while labelDialogFor is non-null, and each of its buttons closes it
    // by clearing that field.
    labelDialogFor?.let { vid ->
        var newLabel by remember { mutableStateOf(items.find { it.id == vid }?.label.orEmpty()) }
        // The field starts from the version's current label, or empty text if there is none. On
        // save, whitespace-only input such as "  " trims to "" and is sent as null.
        AlertDialog(
            onDismissRequest = { labelDialogFor = null },
            confirmButton = {
                TextButton(onClick = {
                    model.setLabel(docId, vid, newLabel.trim().ifEmpty { null })
                    labelDialogFor = null
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { labelDialogFor = null }) { Text("Отмена") }
            },
            title = { Text("Метка версии") },
            text = {
                OutlinedTextField(
                    value = newLabel,
                    onValueChange = { newLabel = it },
                    label = { Text("Метка") },
                    singleLine = true,
                )
            },
        )
    }

    if (settingsOpen) {
        // The fields take their starting text from settings when the dialog opens and are not
        // refreshed while it stays open. Input over the Int range, such as "99999999999", fails
        // toIntOrNull and falls back to the default, and "0" is raised to 1.
        var retentionDays by remember { mutableStateOf(settings.retentionDays.toString()) }
        var maxVersions by remember { mutableStateOf(settings.maxVersions.toString()) }
        var autoSaveMinutes by remember { mutableStateOf(settings.autoSaveMinutes.toString()) }
        AlertDialog(
            onDismissRequest = { settingsOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    // Пустые или нечисловые значения заменяются значениями по умолчанию, остальные — не меньше 1.
                    model.saveSettings(
                        docId,
                        retentionDays.toIntOrNull()?.coerceAtLeast(1) ?: 7,
                        maxVersions.toIntOrNull()?.coerceAtLeast(1) ?: 100,
                        autoSaveMinutes.toIntOrNull()?.coerceAtLeast(1) ?: 5,
                    )
                    settingsOpen = false
                }) { Text("Сохранить") }
            },
            dismissButton = {
                TextButton(onClick = { settingsOpen = false }) { Text("Отмена") }
            },
            title = { Text("Настройки версий") },
            text = {
                Column {
                    // Every keystroke drops non-digit characters, so only empty or all-digit
                    // strings ever reach the save handler.
                    OutlinedTextField(
                        value = retentionDays,
                        onValueChange = { retentionDays = it.filter { c -> c.isDigit() } },
                        label = { Text("Хранить, дней") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = maxVersions,
                        onValueChange = { maxVersions = it.filter { c -> c.isDigit() } },
                        label = { Text("Максимум версий") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = autoSaveMinutes,
                        onValueChange = { autoSaveMinutes = it.filter { c -> c.isDigit() } },
                        label = { Text("Автосохранение, мин") },
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/**
 * Draws a warning block only when the list holds both a branch "A" row and a branch "B" row. If
 * several rows share a branch, find picks the first one in list order.
 */
@Composable
internal fun ConflictBanner(
    pair: List<VersionRow>,
    canManage: Boolean,
    onFinalize: (versionId: String) -> Unit,
) {
    val branchA = pair.find { it.conflictBranch == "A" }
    val branchB = pair.find { it.conflictBranch == "B" }
    if (branchA != null && branchB != null) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.errorContainer,
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Bold headline of the warning block.
                Text(
                    "\u0414\u043e\u043a\u0443\u043c\u0435\u043d\u0442 \u0438\u0437\u043c\u0435\u043d\u0451\u043d \u0434\u0432\u0443\u043c\u044f \u043b\u044e\u0434\u044c\u043c\u0438 \u043e\u0434\u043d\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e.",
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                // Author id and creation time are printed exactly as they appear in VersionRow,
                // with no formatting.
                Text("\u0412\u0435\u0440\u0441\u0438\u044f \u0410 \u2014 ${branchA.authorId}, ${branchA.createdAt}")
                Text("\u0412\u0435\u0440\u0441\u0438\u044f \u0411 \u2014 ${branchB.authorId}, ${branchB.createdAt}")
                // Only managers get the choice buttons. Each one passes the id of its branch's
                // version to onFinalize, which the screen turns into model.finalizeVersion.
                if (canManage) {
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Button(onClick = { onFinalize(branchA.id) }) { Text("Выбрать А") }
                        Button(onClick = { onFinalize(branchB.id) }) { Text("Выбрать Б") }
                    }
                }
            }
        }
    }
}

/**
 * One list entry: a header row, status badges, a size/note line and action buttons. It holds no
 * state of its own; every action goes through the callbacks.
 */
@Composable
internal fun VersionRowItem(
    v: VersionRow,
    isSelected: Boolean,
    canEdit: Boolean,
    canManage: Boolean,
    onToggleSelect: () -> Unit,
    onOpenPreview: () -> Unit,
    onRollback: () -> Unit,
    onFinalize: () -> Unit,
    onLabel: () -> Unit,
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value is ignored and the row just toggles, so the box always
            // reflects isSelected as computed by the caller.
            Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
            Text("v.${v.versionNo}", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the author id all width left over after the fixed parts, which
            // pushes the date to the row's end.
            Text(v.authorId, maxLines = 1, modifier = Modifier.weight(1f))
            Text(v.createdAt, style = MaterialTheme.typography.bodySmall)
        }
        // Badges wrap onto extra lines when there are too many for the width. The isNullOrBlank
        // contract lets v.label be passed on as a non-null String.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (v.isFinalized) Badge("\u0424\u0438\u043d\u0430\u043b\u044c\u043d\u0430\u044f", MaterialTheme.colorScheme.primary)
            if (v.isSequential) Badge("\u041f\u043e\u0441\u043b\u0435\u0434\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u043d\u043e", MaterialTheme.colorScheme.secondary)
            if (v.conflictBranch == "A") Badge("\u041a\u043e\u043d\u0444\u043b\u0438\u043a\u0442 \u0410", MaterialTheme.colorScheme.error)
            if (v.conflictBranch == "B") Badge("\u041a\u043e\u043d\u0444\u043b\u0438\u043a\u0442 \u0411", MaterialTheme.colorScheme.error)
            if (!v.label.isNullOrBlank()) Badge(v.label, MaterialTheme.colorScheme.tertiary)
        }
        // Character count, followed by a separator and the note only when the note is non-empty.
        Text(
            "${v.charCount} \u0441\u0438\u043c\u0432." + if (v.note.isNotEmpty()) " \u00b7 ${v.note}" else "",
            style = MaterialTheme.typography.bodySmall,
        )
        // Preview is always offered. Restore and label require canEdit, and finalize requires
        // canManage on a version that is not yet finalized.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onOpenPreview) { Text("Просмотр") }
            if (canEdit) {
                TextButton(onClick = onRollback) { Text("Восстановить") }
            }
            if (canManage && !v.isFinalized) {
                TextButton(onClick = onFinalize) { Text("В финал") }
            }
            if (canEdit) {
                TextButton(onClick = onLabel) { Text("Метка") }
            }
        }
    }
}

/**
 * Small rounded pill with a caller-chosen background and a fixed onPrimary text colour.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color,
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

// Обёртка над экспериментальным FlowRow с заданным горизонтальным расположением.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRow(
    horizontalArrangement: Arrangement.Horizontal,
    content: @Composable () -> Unit,
) {
    // The fully qualified name calls the library FlowRow rather than this private function of the
    // same name, which would otherwise call itself forever.
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = horizontalArrangement) {
        content()
    }
}
