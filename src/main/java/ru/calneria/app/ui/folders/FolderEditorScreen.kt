/*
 * Builds the screen that creates a folder or edits an existing one: its name, icon, allowed and
 * excluded chat types, and allowed and excluded chats. On entry it looks up the folder by id in
 * the `FoldersRepository.folders` flow and copies its fields into local Compose state. It also
 * loads every chat once through `ApiEndpoints.getChats()`; that list supplies chat names and the
 * rows of the chat picker. The `addChatFor` state chooses which chat list the picker dialog adds
 * to. Save calls `create` or `update` on the repository and leaves the screen only if that call
 * succeeds.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import ru.calneria.app.R
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.data.repository.FolderRules
import ru.calneria.app.data.repository.FoldersRepository

/**
 * Editor for a single folder: name, icon, chat-type and chat allow/deny lists.
 *
 * Pass `folderId = null` to create a folder.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FolderEditorScreen(folderId: String?, onBack: () -> Unit) {
    // This scope belongs to the composition, so a save still in flight is cancelled if the screen
    // leaves composition before it finishes.
    val scope = rememberCoroutineScope()

    // Each emission of the folder list recomposes the screen, and `current` is looked up again
    // from it.
    val foldersState by FoldersRepository.folders.collectAsStateWithLifecycle()
    // `current` is null when creating a folder, and also when `folderId` is set but the list does
    // not yet hold that id; in that case Save does nothing.
    val current = folderId?.let { id -> foldersState.firstOrNull { it.id == id } }

    // Keyed on `current`, so the fields are filled again once the folder list emits this folder.
    val name = remember(current) { mutableStateOf(current?.name ?: "") }
    // A new folder starts with the icon name "Folder" and an empty name.
    val icon = remember(current) { mutableStateOf(current?.icon ?: "Folder") }
    // Snapshot state lists, so adding or removing an id recomposes the checkboxes and chip lists
    // that read them; `orEmpty()` covers a folder with null rules or a null list.
    val include = remember(current) { mutableStateListOf<String>().apply { addAll(current?.rules?.includeTypes.orEmpty()) } }
    val exclude = remember(current) { mutableStateListOf<String>().apply { addAll(current?.rules?.excludeTypes.orEmpty()) } }
    val includeChats = remember(current) { mutableStateListOf<String>().apply { addAll(current?.rules?.includeChats.orEmpty()) } }
    val excludeChats = remember(current) { mutableStateListOf<String>().apply { addAll(current?.rules?.excludeChats.orEmpty()) } }

    // Starts empty and is filled by the effect below; until then, chips show shortened ids and the
    // picker has no rows.
    val allChats = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Keyed on `Unit`, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A failed load is swallowed by `runCatching`, and `allChats` stays empty.
        runCatching { allChats.value = ApiEndpoints.getChats() }
    }

    /** Which list the picker is currently appending to (include / exclude). */
    val addChatFor = remember { mutableStateOf<String?>(null) }

    // Pairs of a rule id and its label: the id is what goes into `includeTypes`/`excludeTypes`,
    // and the label is only shown; both checkbox groups use this same list.
    val typeOptions = listOf(
        "dm" to "Личные (DM)",
        "saved" to "Избранное",
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SafeText(if (folderId == null) "Новая папка" else "Редактирование папки") },
                navigationIcon = { SafeIcon(onClick = onBack) { IconBack(R.string.common_back) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
        ) {
            // Name
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { SafeText("Имя папки") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))

            // Icon picker
            SectionHeader("Иконка")
            IconPicker(selected = icon.value, onPick = { icon.value = it })
            Spacer(Modifier.height(12.dp))

            // Chat types
            SectionHeader("Типы чатов")
            // Each checkbox's state comes from whether its id is in `include`; nothing here stops
            // the same type id from also being in `exclude`.
            FlowRow {
                for ((id, label) in typeOptions) {
                    CheckboxRow(
                        label = label,
                        checked = include.contains(id),
                        onChange = { checked ->
                            if (checked) include.add(id) else include.remove(id)
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            SectionHeader("Исключить типы")
            // Same pattern as the include group, but it writes to `exclude`.
            FlowRow {
                for ((id, label) in typeOptions) {
                    CheckboxRow(
                        label = label,
                        checked = exclude.contains(id),
                        onChange = { checked ->
                            if (checked) exclude.add(id) else exclude.remove(id)
                        },
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Include chats
            SectionHeader("Включить чаты (разрешить)")
            // The remove callback edits the snapshot list directly, so the chip disappears on the
            // next recomposition.
            ChatChipList(chatIds = includeChats, allChats = allChats.value) { id ->
                includeChats.remove(id)
            }
            Text(
                "Если список непустой — папка покажет ТОЛЬКО эти чаты. Остальные исключены.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            // Setting the mode to "include" makes the picker dialog at the end of this function
            // appear and target `includeChats`.
            OutlinedButton(onClick = { addChatFor.value = "include" }) { SafeText("Добавить чат в список") }
            Spacer(Modifier.height(12.dp))

            // Exclude chats
            SectionHeader("Исключить чаты (скрыть)")
            ChatChipList(chatIds = excludeChats, allChats = allChats.value) { id ->
                excludeChats.remove(id)
            }
            Text(
                "Чаты из этого списка скроются из папки, даже если попали по типу или includeChats.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            // The "exclude" mode makes the same dialog add to `excludeChats` instead.
            OutlinedButton(onClick = { addChatFor.value = "exclude" }) { SafeText("Добавить исключение") }

            Spacer(Modifier.height(16.dp))

            Row {
                Button(
                    onClick = {
                        scope.launch {
                            // Create path: a blank name is replaced with a default title before
                            // saving.
                            if (folderId == null) {
                                // Any exception from the repository is caught, and `onBack` is not
                                // called, so the screen stays open with no message.
                                runCatching {
                                    FoldersRepository.create(
                                        name = name.value.ifBlank { "Без названия" },
                                        icon = icon.value,
                                        rules = FolderRules(
                                            includeTypes = include,
                                            excludeTypes = exclude,
                                            includeChats = includeChats,
                                            excludeChats = excludeChats,
                                        ),
                                    )
                                }.onSuccess { onBack() }
                            } else if (current != null) {
                                // Update path: runs only once `current` has resolved. Unlike
                                // create, the name is sent as typed, even if blank; `folderId`
                                // cannot be null in this branch.
                                runCatching {
                                    FoldersRepository.update(
                                        id = folderId!!,
                                        name = name.value,
                                        icon = icon.value,
                                        rules = FolderRules(
                                            includeTypes = include,
                                            excludeTypes = exclude,
                                            includeChats = includeChats,
                                            excludeChats = excludeChats,
                                        ),
                                    )
                                }.onSuccess { onBack() }
                            }
                        }
                    },
                ) { SafeText("Сохранить") }
                Spacer(Modifier.width(8.dp))
                // Cancel just leaves the screen; local edits are kept only in this composition's
                // state and are never written.
                OutlinedButton(onClick = onBack) { SafeText("Отмена") }
            }
        }
    }

    // Chat picker dialog
    val mode = addChatFor.value
    // The dialog is declared after the `Scaffold`, so when `mode` is non-null it is drawn over the
    // editor.
    if (mode != null) {
        val chats = allChats.value
        // Ids already in the target list are passed as a set so the dialog can grey them out; for
        // example, with `includeChats = [a, b]` in "include" mode, rows a and b cannot be clicked.
        val already = if (mode == "include") includeChats.toSet() else excludeChats.toSet()
        ChatPickerDialog(
            chats = chats,
            already = already,
            onDismiss = { addChatFor.value = null },
            onPick = { id ->
                if (mode == "include") {
                    // The `contains` check keeps the list free of duplicates even if the dialog's
                    // disabling is bypassed; after a pick, the mode is cleared and the dialog
                    // closes.
                    if (!includeChats.contains(id)) includeChats.add(id)
                } else {
                    if (!excludeChats.contains(id)) excludeChats.add(id)
                }
                addChatFor.value = null
            },
        )
    }
}

@Composable
internal fun SectionHeader(text: String) {
    // Bold `titleSmall` text with 8 dp of space above and 4 dp below, used to label each section
    // of the editor.
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
    )
}

/** Make a checkbox row that actually responds to a click anywhere on the
 *  line, not only on the little square. */
@Composable
internal fun CheckboxRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is clickable and sends the inverted value. For example, with `checked =
    // false`, tapping the label calls `onChange(true)`, the same call the checkbox itself makes.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) },
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label)
    }
}

/** Icon picker — flat grid of every name in [FolderIcons.ALL]. */
@Composable
internal fun IconPicker(selected: String, onPick: (String) -> Unit) {
    // Five fixed columns in a box of fixed height; the grid scrolls inside that box instead of
    // growing the column.
    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        modifier = Modifier.fillMaxWidth().height(184.dp),
        contentPadding = PaddingValues(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Items are keyed by the icon name itself, so the names in `FolderIcons.ALL` must be
        // unique for the lazy grid.
        items(FolderIcons.ALL, key = { it }) { name ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(MaterialTheme.shapes.small)
                    .background(
                        if (name == selected) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                    )
                    .clickable { onPick(name) }
                    .padding(vertical = 6.dp, horizontal = 4.dp),
            ) {
                // Each cell shows the icon's name as text; the selected name gets the
                // `primaryContainer` background, and every other name gets `surfaceVariant`.
                SafeText(
                    name,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
internal fun ChatChipList(chatIds: List<String>, allChats: List<ChatItem>, onRemove: (String) -> Unit) {
    // An empty list shows a placeholder line and returns early, so no empty `Column` is laid out.
    if (chatIds.isEmpty()) {
        Text(
            "— ничего —",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 4.dp),
        )
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (id in chatIds) {
            // Linear search for each id; it finds nothing while chats have not loaded or when an
            // id matches no loaded chat.
            val chat = allChats.firstOrNull { it.id == id }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                // A missing or blank name falls back to the first 8 characters of the id plus an
                // ellipsis; for example, "abcdef123456" shows as "abcdef12…".
                Text(
                    chat?.name?.takeIf { it.isNotBlank() } ?: (id.take(8) + "…"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only reports the id to the caller; the list itself is changed by the caller's
                // callback.
                IconButton(onClick = { onRemove(id) }) { IconRemove(R.string.common_close) }
            }
        }
    }
}

@Composable
private fun ChatPickerDialog(
    chats: List<ChatItem>,
    already: Set<String>,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The confirm button only closes the dialog; a pick is committed through `onPick`, and the
    // caller then closes the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { SafeText("Закрыть") }
        },
        title = { SafeText("Выбор чата") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by chat id, so ids in `chats` must be unique. The row label uses
                // the same name-or-shortened-id fallback as `ChatChipList`.
                items(chats, key = { it.id }) { c ->
                    val disabled = already.contains(c.id)
                    Text(
                        text = c.name?.takeIf { it.isNotBlank() } ?: (c.id.take(8) + "…"),
                        color = if (disabled) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !disabled) { onPick(c.id) }
                            .padding(vertical = 8.dp),
                    )
                }
            }
        },
    )
}
