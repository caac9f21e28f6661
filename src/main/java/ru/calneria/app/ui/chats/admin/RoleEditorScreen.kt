/*
 * Shows a screen for creating or editing one chat role, split into a general tab and a permissions
 * tab. The editor gets a RoleEditorViewModel for the chat and role, collects its state flows, and
 * sends every edit, permission toggle and save back through the model's methods. The top bar
 * starts a save and reports the result in a snackbar; a successful save closes the screen. The
 * general tab holds the role's text fields. The permissions tab filters the catalog, groups it
 * into ordered sections and draws one checkbox row per entry, with transfer_ownership always
 * locked.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.CatalogEntry

// ─────────────────────────────────────────────────────────────────────────────
// RoleEditorScreen — 2-tab role editor (create / edit)
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoleEditorScreen(
    chatId: String,
    roleId: String?,
    onBack: () -> Unit,
) {
    // RoleEditorViewModel takes (chatId, roleId) via its constructor, so it is
    // built through an explicit factory bound to the current
    // LocalViewModelStoreOwner, keyed per chat and role.
    val factory = object : androidx.lifecycle.ViewModelProvider.Factory {
        // The cast holds because this factory ignores modelClass and is only ever asked for
        // RoleEditorViewModel, in the viewModel call below.
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
            RoleEditorViewModel(chatId, roleId) as T
    }
    // Throws IllegalStateException when the composition has no ViewModelStoreOwner, so the screen
    // must be hosted inside one, such as an activity or navigation entry.
    val owner = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Uses the owner's default creation extras when it supplies them and the empty set otherwise.
    val extras =
        if (owner is androidx.lifecycle.HasDefaultViewModelProviderFactory)
            owner.defaultViewModelCreationExtras
        else
            androidx.lifecycle.viewmodel.CreationExtras.Empty
    // The key keeps one model per chat and role in the owner's store: chatId "c1" with a null
    // roleId gives "role_editor_c1_new", so a new role and an existing one never share state, and
    // recompositions get the same instance back.
    val vm: RoleEditorViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
        modelClass = RoleEditorViewModel::class,
        viewModelStoreOwner = owner,
        key = "role_editor_${chatId}_${roleId ?: "new"}",
        factory = factory,
        extras = extras,
    )
    // Each flow is collected separately, so a change to any one of them recomposes this screen.
    val loading   by vm.loading.collectAsState()
    val saving    by vm.saving.collectAsState()
    val error     by vm.error.collectAsState()
    val name      by vm.name.collectAsState()
    val title     by vm.title.collectAsState()
    val color     by vm.color.collectAsState()
    val emoji     by vm.emoji.collectAsState()
    val selected  by vm.selectedKeys.collectAsState()
    val catalog   by vm.catalog.collectAsState()
    val existing  by vm.existing.collectAsState()

    // A plain remember, so the selected tab goes back to 0 whenever this composition is created
    // again.
    var tab by remember { mutableIntStateOf(0) }
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here are cancelled when the screen leaves composition, and this includes
    // a pending snackbar or navigation.
    val scope = rememberCoroutineScope()

    // Title choice: a built-in role shows its title, falling back to its name and then to "Роль";
    // otherwise a null existing role means "Новая роль" and any loaded role means
    // "Редактирование".
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (vm.isBuiltin) vm.existing.value?.role?.let { it.title ?: it.name } ?: "Роль" else if (vm.existing.value == null) "Новая роль" else "Редактирование") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    if (saving) {
                        // While saving, the spinner takes the button's place, so the button cannot
                        // start a second save.
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    } else {
                        // The save callback runs a coroutine because showSnackbar suspends.
                        TextButton(onClick = {
                            vm.save { err -> scope.launch {
                                // A non-null error keeps the screen open so the user can correct
                                // the input.
                                if (err != null) {
                                    snackbar.showSnackbar(err)
                                } else {
                                    snackbar.showSnackbar("Сохранено")
                                    // showSnackbar returns only after the snackbar is dismissed,
                                    // so the screen closes 800 ms after the confirmation
                                    // disappears.
                                    delay(800)
                                    onBack()
                                }
                            } }
                        }) { Text("СОХР.", fontWeight = FontWeight.Bold) }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        when {
            // Loading is checked before error, so a load still in progress hides an earlier error
            // message.
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            error != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The !! is needed because error is a delegated property, and Kotlin cannot
                // smart-cast it after the null check.
                Text(error!!, color = MaterialTheme.colorScheme.error)
            }
            else -> Column(Modifier.fillMaxSize().padding(padding)) {
                // ── 2-tab strip: «Общее» | «Разрешения» ──────
                TabRow(selectedTabIndex = tab) {
                    Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Общее") })
                    Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Разрешения") })
                }

                // Any index other than 0 or 1 draws no tab content.
                when (tab) {
                    0 -> CommonTab(
                        isBuiltin = vm.isBuiltin,
                        name = name,
                        title = title,
                        color = color,
                        emoji = emoji,
                        onNameChange = vm::setName,
                        onTitleChange = vm::setTitle,
                        onColorChange = vm::setColor,
                        onEmojiChange = vm::setEmoji,
                    )
                    1 -> PermissionsTab(
                        catalog = catalog,
                        selected = selected,
                        onToggle = vm::togglePermission,
                    )
                }
            }
        }
    }
}

/**
 * Four single-line fields, each passing raw text straight to its callback with no checks here. A
 * built-in role disables all four fields and adds a notice above them.
 */
@Composable
private fun ColumnScope.CommonTab(
    isBuiltin: Boolean,
    name: String, title: String, color: String, emoji: String,
    onNameChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    onColorChange: (String) -> Unit,
    onEmojiChange: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The notice is the first list item, so it appears above the disabled fields.
        if (isBuiltin) {
            item {
                Surface(
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                ) {
                    Text(
                        "Встроенная роль — имя, описание и цвет не редактируются.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        item {
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                label = { Text("Системное имя") },
                supportingText = { Text("lowercase_with_underscores, уникально в чате") },
                enabled = !isBuiltin,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = title,
                onValueChange = onTitleChange,
                label = { Text("Отображаемое название") },
                supportingText = { Text("Что увидят участники") },
                enabled = !isBuiltin,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = color,
                onValueChange = onColorChange,
                label = { Text("Цвет") },
                supportingText = { Text("HEX (#RRGGBB) или CSS-имя") },
                enabled = !isBuiltin,
                prefix = {
                    Surface(
                        color = runCatching { Color(android.graphics.Color.parseColor(color)) }
                            .getOrDefault(Color.Gray),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                        modifier = Modifier.size(16.dp),
                    ) {}
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        item {
            OutlinedTextField(
                value = emoji,
                onValueChange = onEmojiChange,
                label = { Text("Эмодзи (опционально)") },
                enabled = !isBuiltin,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }
}

/**
 * Search state, filtering and grouping are local to this tab. The checked state comes from the
 * selected set, and each toggle sends the entry's actionKey with the new value.
 */
@Composable
private fun ColumnScope.PermissionsTab(
    catalog: List<CatalogEntry>,
    selected: Set<String>,
    onToggle: (String, Boolean) -> Unit,
) {
    // This state lives only while the tab is shown; switching to the other tab removes it from
    // composition and clears the query.
    var search by remember { mutableStateOf("") }
    // Computed again only when the catalog or query changes. A blank query keeps every entry;
    // otherwise an entry stays if its label or actionKey contains the query, ignoring case.
    val filteredCatalog = remember(catalog, search) {
        if (search.isBlank()) catalog
        else catalog.filter {
            it.ruLabel.contains(search, ignoreCase = true) ||
            it.actionKey.contains(search, ignoreCase = true)
        }
    }
    // groupBy keeps groups in the order their kind first appears. Inside each group, entries are
    // sorted by displayOrder, and the stable sort keeps catalog order for equal values.
    val grouped = remember(filteredCatalog) {
        filteredCatalog.groupBy { it.groupKind }.mapValues { (_, v) ->
            v.sortedBy { it.displayOrder }
        }
    }
    // Fixed order for known group kinds.
    val groupOrder = listOf("member", "topic_member", "admin")

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        OutlinedTextField(
            value = search,
            onValueChange = { search = it },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
            placeholder = { Text("Поиск по разрешениям…") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            singleLine = true,
        )

        // The check uses the unfiltered catalog, so a query that matches nothing shows an empty
        // list with no headers and not this message.
        if (catalog.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "Каталог прав пуст — проверьте подключение к серверу",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // Known kinds come first in the fixed order, then unknown kinds in grouping order:
                // groups {admin, custom, member} become member, admin, custom.
                val orderedKeys = groupOrder.filter { grouped.containsKey(it) } +
                    grouped.keys.filter { it !in groupOrder }
                orderedKeys.forEach { groupKind ->
                    val rows = grouped[groupKind] ?: emptyList()
                    item {
                        // The count is the number of rows left after filtering, not the group's
                        // full size.
                        GroupHeader(groupLabelRu(groupKind), rows.size)
                    }
                    // Lazy list keys must be unique, so two catalog entries with the same
                    // actionKey would make the list throw.
                    items(rows, key = { it.actionKey }) { entry ->
                        PermissionRow(
                            entry = entry,
                            checked = entry.actionKey in selected,
                            onToggle = { checked -> onToggle(entry.actionKey, checked) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a section bar such as "Участники (3)".
 */
@Composable
internal fun GroupHeader(label: String, count: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            "$label ($count)",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun PermissionRow(
    entry: CatalogEntry,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // transfer_ownership is handled separately: its checkbox is disabled and
    // unchecked, with an explanatory note.
    val isTransfer = entry.actionKey == "transfer_ownership"
    Column {
        // The click area sits inside the 4 dp side inset and includes the vertical padding.
        // Transfer rows get no click handler at all.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp)
                .then(
                    if (!isTransfer) Modifier.clickable { onToggle(!checked) }
                    else Modifier,
                )
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the row passes !checked and tapping the checkbox passes its new value, so
            // both paths give onToggle the same result.
            Checkbox(
                // Transfer always shows as disabled and unchecked.
                checked = if (isTransfer) false else checked,
                onCheckedChange = if (!isTransfer) onToggle else null,
                enabled = !isTransfer,
            )
            Column(Modifier.weight(1f)) {
                Text(entry.ruLabel, style = MaterialTheme.typography.bodyLarge)
                Text(
                    entry.actionKey,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The note is shown only on the locked transfer row.
                if (isTransfer) {
                    Text(
                        "Передаётся отдельным процессом (14-дневная задержка)",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        HorizontalDivider()
    }
}

/**
 * Unknown kinds fall back to the raw value with its first letter capitalized, so "custom_kind"
 * becomes "Custom_kind".
 */
internal fun groupLabelRu(g: String): String = when (g) {
    "member" -> "Участники"
    "topic_member" -> "В темах"
    "admin" -> "Администраторы"
    else -> g.replaceFirstChar { it.uppercase() }
}
