/*
 * Composable editor for creating or editing a role: its name, description, parent role and a map
 * from permission key to scope. RoleEditorScreen owns all editable state in remembered variables
 * and loads an existing role once per roleId through the view model. It passes read-only values
 * and callbacks to private child composables, which never change that state directly. The presets
 * tab expands a preset key locally and merges the result into perms, then switches to the advanced
 * tab, where catalog items are grouped and each row toggles a key or changes its scope. Saving
 * hands the current state to vm.saveRole; a returned error string is shown as a toast, and null
 * closes the screen.
 */
package ru.calneria.app.ui.business.roles

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * A null roleId means a new role. It sets the title, lets the form show at once and skips the load
 * effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoleEditorScreen(
    orgId: String,
    roleId: String?,
    existingRoles: List<RoleItem>,
    onClose: () -> Unit,
    vm: RolesViewModel,
) {
    // Local helper so every message uses the same short toast duration.
    fun toast(ctx: Context, msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so the advanced tab recomposes whenever the view model publishes a new
    // catalog.
    val catalog by vm.catalog.collectAsState()
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var parentRoleId by remember { mutableStateOf<String?>(null) }
    // A key's presence means the permission is checked, and its value is the scope. The UI writes
    // only "org", "own_dept" or "assigned", but loaded values are kept as they are.
    var perms by remember { mutableStateOf(mapOf<String, String>()) }   // permission_key → scope
    // True from the start for a new role. When editing, the spinner shows until the load effect
    // sets this flag.
    var loaded by remember { mutableStateOf(roleId == null) }
    var isSystem by remember { mutableStateOf(false) }
    var tab by remember { mutableStateOf(0) }    // 0 — пресеты, 1 — расширенные

    // Загрузка существующей роли для редактирования
    LaunchedEffect(roleId) {
        // LaunchedEffect restarts only when roleId changes, so recompositions do not reload and
        // overwrite the user's edits.
        if (roleId != null) {
            // If loading returns null, the run branch still sets loaded. The form then appears
            // with empty fields instead of a spinner that never ends.
            vm.loadRoleWithPerms(roleId)?.let { (role, rolePerms) ->
                name = role.name
                description = role.description
                parentRoleId = role.parentRoleId
                isSystem = role.isSystem
                // associate keeps the last scope when the same key appears twice in rolePerms.
                perms = rolePerms.associate { it.key to it.scope }
                loaded = true
            } ?: run { loaded = true }
        }
    }
    // Disables the save button while a save is running, so a second tap cannot start a parallel
    // saveRole call.
    var saving by remember { mutableStateOf(false) }

    val saveAction: () -> Unit = {
        if (name.isBlank()) {
            toast(context, "Название обязательно")
        } else {
            // The coroutine runs in the composition's scope, so it is cancelled if the screen
            // leaves composition mid-save.
            scope.launch {
                saving = true
                val err = vm.saveRole(roleId, name, description, parentRoleId, perms)
                // Reset before the result is handled, so the button is enabled again when an error
                // toast appears.
                saving = false
                // saveRole signals success with a null error. Only then is the editor closed.
                if (err != null) toast(context, err) else onClose()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (roleId == null) "Новая роль" else "Редактирование роли") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
                    }
                },
                actions = {
                    TextButton(onClick = saveAction, enabled = !saving && name.isNotBlank()) {
                        // Shows an ellipsis while saving and the label otherwise.
                        Text(if (saving) "…" else "Сохранить")
                    }
                },
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Until loading finishes, only the spinner is drawn, and return@Column skips the rest
            // of the form.
            if (!loaded) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Column
            }

            // System roles keep their name and parent locked, but the description and permissions
            // stay editable.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Название роли") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSystem,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("Описание (необязательно)") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 4,
            )
            // The parent dropdown below gets every role except the one being edited, so a role
            // cannot be chosen as its own parent.
            Spacer(Modifier.height(8.dp))

            // Родительская роль
            ParentRoleDropdown(
                allRoles = existingRoles.filter { it.id != roleId },
                selectedId = parentRoleId,
                enabled = !isSystem,
                onSelect = { parentRoleId = it },
            )

            Spacer(Modifier.height(12.dp))

            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Готовые наборы") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Расширенные") })
            }

            Spacer(Modifier.height(8.dp))

            // Only the selected tab is composed. Switching tabs keeps perms, because that state
            // lives in this screen.
            when (tab) {
                // perms + newPerms keeps the existing keys and lets the preset overwrite matching
                // ones. For example, with {"requests.view_dept" to "org"}, applying view_own_dept
                // sets it to "own_dept" and adds "departments.view" as "org".
                0 -> PresetsTab(
                    options = vm.presetOptions,
                    onApply = { presetKey ->
                        // Локально применяем пресет: набор permission_key → scope,
                        // затем переходим на вкладку «Расширенные».
                        applyPresetLocally(presetKey) { newPerms ->
                            perms = perms + newPerms
                            tab = 1
                        }
                    },
                )
                // Checking a key keeps its current scope or falls back to "org". Unchecking
                // removes the key, so checking it again starts at "org". onScope ignores keys that
                // are not checked.
                1 -> AdvancedTab(
                    catalog = catalog,
                    perms = perms,
                    onToggle = { key, checked ->
                        perms = if (checked) perms + (key to (perms[key] ?: "org"))
                                else perms - key
                    },
                    onScope = { key, scope ->
                        if (key in perms) perms = perms + (key to scope)
                    },
                    groupTitle = { vm.groupTitle(it) },
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Read-only picker for the parent role, where null means no parent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ParentRoleDropdown(
    allRoles: List<RoleItem>,
    selectedId: String?,
    enabled: Boolean,
    onSelect: (String?) -> Unit,
) {
    // Menu open state is local to this dropdown and is not kept in the screen's state.
    val expanded = remember { mutableStateOf(false) }
    // Falls back to the "none" label both when nothing is selected and when selectedId matches no
    // role in allRoles.
    val selectedName = selectedId?.let { id -> allRoles.firstOrNull { it.id == id }?.name } ?: "— нет —"
    // When disabled, expand requests are ignored, so the menu cannot open for system roles.
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { if (enabled) expanded.value = !expanded.value },
    ) {
        OutlinedTextField(
            value = selectedName,
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            label = { Text("Родительская роль") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // The first entry clears the parent by passing null. Every choice also closes the
            // menu.
            DropdownMenuItem(
                text = { Text("— нет —") },
                onClick = { onSelect(null); expanded.value = false },
            )
            allRoles.forEach { role ->
                DropdownMenuItem(
                    text = { Text(role.name) },
                    onClick = { onSelect(role.id); expanded.value = false },
                )
            }
        }
    }
}

/**
 * One full-width button per preset option. It passes only the option's key, and the caller expands
 * it into permissions.
 */
@Composable
private fun PresetsTab(options: List<PresetOption>, onApply: (String) -> Unit) {
    Column {
        Text(
            "Нажмите кнопку набора — расставит галочки на вкладке «Расширенные».",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        options.forEach { p ->
            OutlinedButton(
                onClick = { onApply(p.key) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            ) {
                Text(p.label)
            }
        }
    }
}

/**
 * Lists catalog permissions by group. The checked state and scope come only from perms, and
 * changes go back through the callbacks.
 */
@Composable
private fun AdvancedTab(
    catalog: List<CatalogItem>,
    perms: Map<String, String>,
    onToggle: (String, Boolean) -> Unit,
    onScope: (String, String) -> Unit,
    groupTitle: (String) -> String,
) {
    // Re-grouped only when the catalog instance changes. groupBy keeps groups in order of first
    // appearance, and items in catalog order within each group.
    val grouped = remember(catalog) { catalog.groupBy { it.group } }
    Column {
        grouped.forEach { (group, items) ->
            Text(
                groupTitle(group),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                fontWeight = FontWeight.SemiBold,
            )
            // An unchecked item shows the "org" default, but nothing is written to perms until it
            // is checked.
            items.forEach { item ->
                PermRow(
                    item = item,
                    checked = item.key in perms,
                    scope = perms[item.key] ?: "org",
                    onToggle = { onToggle(item.key, it) },
                    onScope = { onScope(item.key, it) },
                )
            }
        }
    }
}

/**
 * One permission row: a checkbox, its description and key, and a scope picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PermRow(
    item: CatalogItem,
    checked: Boolean,
    scope: String,
    onToggle: (Boolean) -> Unit,
    onScope: (String) -> Unit,
) {
    // Each row has its own menu state, so opening one row's scope menu does not affect the others.
    val expanded = remember { mutableStateOf(false) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
    ) {
        Checkbox(checked = checked, onCheckedChange = onToggle)
        Column(modifier = Modifier.weight(1f)) {
            Text(item.description, style = MaterialTheme.typography.bodySmall)
            Text(item.key, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The scope picker exists only for checked keys, which matches onScope ignoring unchecked
        // keys upstream.
        if (checked) {
            // Скоуп: org / own_dept / assigned
            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = !expanded.value },
                modifier = Modifier.width(140.dp),
            ) {
                OutlinedTextField(
                    value = scopeLabel(scope),
                    onValueChange = {},
                    readOnly = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false },
                ) {
                    // These three strings are the only scope values the UI writes into perms.
                    DropdownMenuItem(text = { Text("Вся компания") },
                        onClick = { onScope("org"); expanded.value = false })
                    DropdownMenuItem(text = { Text("Свой отдел") },
                        onClick = { onScope("own_dept"); expanded.value = false })
                    DropdownMenuItem(text = { Text("Только своё") },
                        onClick = { onScope("assigned"); expanded.value = false })
                }
            }
        }
    }
}

/**
 * Any value other than the two listed, including "org" and unknown strings, is labelled as the
 * whole company.
 */
private fun scopeLabel(scope: String): String = when (scope) {
    "own_dept" -> "Свой отдел"
    "assigned" -> "Только своё"
    else -> "Вся компания"
}

/**
 * Локальное раскрытие пресета в набор permission_key → scope.
 */
private fun applyPresetLocally(presetKey: String, sink: (Map<String, String>) -> Unit) {
    // Each known preset maps fixed keys to "org", except view_own_dept, which limits request
    // viewing to "own_dept". An unknown key gives an empty map.
    val newPerms: Map<String, String> = when (presetKey) {
        "view_only" -> listOf(
            "departments.view", "roles.view", "employees.view",
            "requests.view_all", "requests.view_dept", "requests.view_assigned",
            "documents.view_org", "documents.view_logs", "analytics.view",
            "announcements.view", "vacancies.view", "tasks.view", "org_directory.view",
        ).associateWith { "org" }
        "dispatcher" -> listOf(
            "requests.view_all", "requests.take", "requests.assign_executor",
            "requests.delegate", "requests.set_priority", "requests.close",
            "requests.reject", "requests.manage_categories",
            "departments.view", "employees.view",
        ).associateWith { "org" }
        "view_own_dept" -> mapOf(
            "departments.view" to "org",
            "requests.view_dept" to "own_dept",
        )
        "employees_manage" -> listOf(
            "employees.view", "employees.invite", "employees.fire", "employees.edit_profile",
        ).associateWith { "org" }
        "requests_full" -> listOf(
            "requests.view_all", "requests.view_dept", "requests.view_assigned", "requests.create",
            "requests.take", "requests.assign_executor", "requests.delegate", "requests.set_priority",
            "requests.close", "requests.reject", "requests.reopen", "requests.manage_categories",
            "requests.manage_timers", "requests.extend_deadline", "requests.export",
        ).associateWith { "org" }
        "documents_archivist" -> listOf(
            "documents.manage_trash", "documents.view_logs", "documents.view_org",
        ).associateWith { "org" }
        else -> emptyMap()
    }
    // sink is always called, even with an empty map, so an unknown preset leaves perms unchanged
    // but still switches to the advanced tab.
    sink(newPerms)
}
