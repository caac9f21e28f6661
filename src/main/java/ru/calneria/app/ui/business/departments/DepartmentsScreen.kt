/*
 * Shows one organisation's departments as an indented tree and drives every department action
 * through nullable Compose state holders, each of which opens one sheet or dialog while it is set.
 * The view model supplies departments, loading state and org members as flows; the screen calls
 * setOrg when the org id changes, builds the tree with buildTree and flattens it into LazyColumn
 * rows tagged with their depth. Row taps and menu taps only set state. The dialogs read that
 * state, clear it on confirm, and then launch suspend helpers in the screen's coroutine scope with
 * the chosen strings. In the move and delete pickers, an empty value marks the root or
 * no-department choice.
 */
package ru.calneria.app.ui.business.departments

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

// ===========================================================================
// Departments tree screen: list of departments indented by depth, a per-row
// action sheet (rename, sub-department, move, details, archive, delete), a FAB
// for creating a root department and a details sheet for head management.
// ===========================================================================

// Groups the flat list by parent id and builds the tree from the roots down,
// ordering siblings by sort order, then by name.
private fun buildTree(flat: List<DepartmentItem>): List<TreeNode> {
    // Children are indexed by parent id once. Recursion starts from the null key, so only items
    // whose parentId is null become roots, and an item whose parent id is absent from the list is
    // never reached.
    val byParent = flat.groupBy { it.parentId }
    // Each call sorts one sibling group by sortOrder and breaks ties by name, then recurses into
    // each child's id. Example: siblings B (sortOrder 1), A (sortOrder 1) and C (sortOrder 0) come
    // out as C, A, B.
    fun build(parentId: String?): List<TreeNode> =
        byParent[parentId].orEmpty()
            .sortedWith(compareBy<DepartmentItem>({ it.sortOrder }, { it.name }))
            .map { TreeNode(it, build(it.id)) }
    return build(null)
}

/**
 * The model parameter defaults to the view model scoped to the current owner, so callers may
 * inject their own instance. orgName is used only in the title.
 */
@Composable
fun DepartmentsScreen(
    orgId: String,
    orgName: String,
    onBack: () -> Unit,
    model: DepartmentsViewModel = viewModel(),
) {
    // Collecting as state makes each new list recompose both the tree and the dialogs that build
    // options from departments.
    val departments by model.departments.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is keyed on orgId, so setOrg runs on first composition and again only when a different
    // org id arrives, not on every recomposition.
    LaunchedEffect(orgId) { model.setOrg(orgId) }

    fun toast(ctx: Context, text: String) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
    }

    // Sheet / dialog state.
    var actionSheetFor by remember { mutableStateOf<DepartmentItem?>(null) }
    // Each nullable holder doubles as the open flag of its sheet or dialog: a non-null value shows
    // it, and resetting it to null closes it.
    var renameTarget by remember { mutableStateOf<DepartmentItem?>(null) }
    var moveTarget by remember { mutableStateOf<DepartmentItem?>(null) }
    var deleteTarget by remember { mutableStateOf<DepartmentItem?>(null) }
    var addEmployeeFor by remember { mutableStateOf<DepartmentItem?>(null) }
    var addHeadFor by remember { mutableStateOf<String?>(null) }
    var createDialogShown by remember { mutableStateOf(false) }
    // This is the parent for the create dialog: null means a root department and an id means a
    // sub-department. The FAB and the empty-state button reset it to null before opening, so a
    // parent left over from an earlier sub-department request is not reused.
    var createParentForDialog by remember { mutableStateOf<String?>(null) }
    var detailFor by remember { mutableStateOf<DepartmentItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Структура — $orgName") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = {
                    createParentForDialog = null
                    createDialogShown = true
                },
            ) {
                Icon(Icons.Default.Add, contentDescription = "Новый отдел")
            }
        },
    ) { padding ->
        if (isLoading && departments.isEmpty()) {
            // The spinner shows only on a load with nothing to display yet; a reload with
            // departments already present keeps the list on screen instead.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // This returns only from the Scaffold content lambda, so the action sheet and dialogs
            // composed after Scaffold are still reached.
            return@Scaffold
        }
        // This is reached when loading is not in progress and the list is empty.
        if (departments.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Business,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("Отделов нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = {
                        createParentForDialog = null
                        createDialogShown = true
                    }) {
                        Text("Создать первый отдел")
                    }
                }
            }
            return@Scaffold
        }

        // The tree is rebuilt from the current flat list on each recomposition of this content;
        // nothing is cached between passes.
        val roots = buildTree(departments)
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
            // This is a depth-first pre-order walk: a parent's row is emitted before its children,
            // so indentation alone shows the hierarchy. Example: root A with child A1 and
            // grandchild A1a yields rows at depths 0, 1 and 2.
            fun emit(nodes: List<TreeNode>, depth: Int) {
                for (node in nodes) {
                    // Department ids serve as item keys, so they must be unique within the list;
                    // LazyColumn does not accept duplicate keys.
                    item(key = node.item.id) {
                        ExpandableRow(
                            node = node,
                            depth = depth,
                            onClick = { detailFor = node.item },
                            onMenu = { actionSheetFor = node.item },
                        )
                    }
                    // Children are emitted unconditionally; this screen keeps no collapsed state.
                    if (node.children.isNotEmpty()) emit(node.children, depth + 1)
                }
            }
            emit(roots, 0)
        }
    }

    // ---------------- Action sheet. ----------------
    actionSheetFor?.let { target ->
        ModalBottomSheet(onDismissRequest = { actionSheetFor = null }) {
            Column(Modifier.padding(8.dp)) {
                Text(target.name, modifier = Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // Each entry clears actionSheetFor in the same click that sets the next holder, so
                // the sheet goes away and only the follow-up dialog remains.
                ListItem(
                    headlineContent = { Text("Переименовать") },
                    modifier = Modifier.clickable { renameTarget = target; actionSheetFor = null },
                )
                ListItem(
                    headlineContent = { Text("Добавить подотдел") },
                    modifier = Modifier.clickable {
                        // The parent is set before the dialog is shown so the dialog title picks
                        // the sub-department wording.
                        createParentForDialog = target.id
                        createDialogShown = true
                        actionSheetFor = null
                    },
                )
                ListItem(
                    headlineContent = { Text("Сделать подчинённым") },
                    modifier = Modifier.clickable { moveTarget = target; actionSheetFor = null },
                )
                ListItem(
                    headlineContent = { Text("Подробнее") },
                    modifier = Modifier.clickable { detailFor = target; actionSheetFor = null },
                )
                // Archiving is offered only for departments that are not archived yet.
                if (!target.isArchived) {
                    ListItem(
                        headlineContent = { Text("В архив") },
                        modifier = Modifier.clickable {
                            // Archiving runs with no confirmation step. The coroutine belongs to
                            // the screen's scope, not the sheet, so clearing actionSheetFor right
                            // after the launch does not cancel it.
                            scope.launch { archiveDepartment(model, target, context) }
                            actionSheetFor = null
                        },
                    )
                }
                ListItem(
                    headlineContent = { Text("Удалить") },
                    modifier = Modifier.clickable { deleteTarget = target; actionSheetFor = null },
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // ---------------- Dialogs. ----------------
    if (createDialogShown) {
        // The dialog closes on every confirm. A blank name makes no call, and the parent is read
        // inside the launched block.
        TextInputDialog(
            title = if (createParentForDialog == null) "Новый отдел" else "Новый подотдел",
            label = "Название",
            initial = "",
            onConfirm = { name ->
                createDialogShown = false
                if (name.isNotBlank()) {
                    scope.launch {
                        // A null parent, the root case, is handed over as an empty string.
                        createDepartment(model, name, mutableStateOf(createParentForDialog ?: ""), context)
                    }
                }
            },
            onDismiss = { createDialogShown = false },
        )
    }
    // The field is pre-filled with the current name; a blank result only closes the dialog.
    renameTarget?.let { target ->
        TextInputDialog(
            title = "Переименовать отдел",
            label = "Название",
            initial = target.name,
            onConfirm = { name ->
                renameTarget = null
                if (name.isNotBlank()) scope.launch { renameDepartment(model, target, name, context) }
            },
            onDismiss = { renameTarget = null },
        )
    }
    // The options are a root entry followed by every other department. Because the root entry
    // comes first, SelectDialog preselects it.
    moveTarget?.let { target ->
        val options = buildList {
            add(SelectOption("", "— В корень —"))
            departments.filter { it.id != target.id }.forEach { candidate ->
                add(SelectOption(candidate.id, candidate.name))
            }
        }
        SelectDialog(
            title = "Сделать подчинённым",
            options = options,
            onConfirm = { parentId ->
                moveTarget = null
                scope.launch {
                    // An empty value stands for the root level.
                    departmentsScreenMove(parentId, model, target, context)
                }
            },
            onDismiss = { moveTarget = null },
        )
    }
    deleteTarget?.let { target ->
        // For non-empty departments, first prompt to choose a target for
        // re-homing the staff.
        if (target.memberCount > 0) {
            // Departments with members get a picker for where the staff should go, while empty
            // ones go straight to a yes/no confirmation. The empty-value entry comes first, so
            // confirming without touching the list picks it.
            val options = buildList {
                add(SelectOption("", "— Без отдела —"))
                departments.filter { it.id != target.id }.forEach { candidate ->
                    add(SelectOption(candidate.id, candidate.name))
                }
            }
            SelectDialog(
                title = "Куда перевести ${target.memberCount} сотрудника?",
                options = options,
                onConfirm = { newParent ->
                    deleteTarget = null
                    scope.launch {
                        // The sentinel "" is mapped to null by departmentsScreenDelete.
                        departmentsScreenDelete(newParent, model, target, context)
                    }
                },
                onDismiss = { deleteTarget = null },
            )
        } else {
            // This branch is reached only when memberCount is zero or less.
            ConfirmDialog(
                title = "Удалить отдел?",
                onConfirm = {
                    deleteTarget = null
                    scope.launch { departmentsScreenDeleteAll(model, target, context) }
                },
                onDismiss = { deleteTarget = null },
            )
        }
    }

    // ---------------- Department details bottom sheet. ----------------
    detailFor?.let { target ->
        DepartmentDetailsSheet(
            item = departments.firstOrNull { it.id == target.id } ?: target,
            model = model,
            onAddEmployee = { addEmployeeFor = detailFor },
            onClose = { detailFor = null },
        )
    }

    // ---------------- Add-employee picker. ----------------
    addEmployeeFor?.let { target ->
        val members by model.orgMembers.collectAsState()
        // With no org members, a single placeholder with an empty value is shown; the isNotEmpty
        // check in onConfirm turns confirming it into a plain close. The details sheet stays open
        // underneath because detailFor is left as it is.
        val options = if (members.isEmpty()) listOf(SelectOption("", "Нет сотрудников"))
        else members.map { SelectOption(it.userId, it.displayName) }
        SelectDialog(
            title = "Кого добавить?",
            options = options,
            onConfirm = { userId ->
                addEmployeeFor = null
                if (userId.isNotEmpty()) {
                    // The department passed here is the one captured when the picker was opened
                    // from the details sheet.
                    scope.launch { departmentsScreenAddEmployee(model, target, userId, context) }
                }
            },
            onDismiss = { addEmployeeFor = null },
        )
    }
}

/**
 * Draws one tree row. The indent grows 20 dp per depth level on a 12 dp base, so depth 2 starts at
 * 12 + 2 * 20 = 52 dp. Archived rows use the surfaceVariant background.
 */
@Composable
private fun ExpandableRow(
    node: TreeNode,
    depth: Int,
    onClick: () -> Unit,
    onMenu: () -> Unit,
) {
    val hasChildren = node.children.isNotEmpty()
    val rowBg = if (node.item.isArchived) MaterialTheme.colorScheme.surfaceVariant
    else MaterialTheme.colorScheme.surface
    // Modifier order matters here. The outer padding comes before clickable and background, so the
    // indent gap is neither tappable nor tinted, while the inner padding lies inside the rounded
    // background.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (12 + depth * 20).dp, top = 4.dp, end = 8.dp, bottom = 4.dp)
            .clickable { onClick() }
            .background(rowBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chevron only marks that children exist; it has no click handler of its own.
        if (hasChildren) {
            Icon(
                Icons.Default.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            // Leaf rows get a spacer matching the default 24 dp icon size, so their names line up
            // with rows that show a chevron.
            Spacer(Modifier.size(24.dp))
        }
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(node.item.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = "Сотрудников: ${node.item.memberCount}" +
                    if (node.item.isArchived) " · в архиве" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The menu button has its own click target, so tapping it opens the action sheet rather
        // than the details sheet.
        IconButton(onClick = onMenu) {
            Icon(Icons.Default.MoreVert, contentDescription = "Действия")
        }
    }
}

// ---------------------------------------------------------------------------
// Generic dialogs reused across the screen.
// ---------------------------------------------------------------------------

@Composable
private fun TextInputDialog(
    title: String,
    label: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // initial seeds the state only on first composition. Each time a dialog is shown anew, it
    // starts from its initial value again, because the dialog leaves composition when it closes.
    // The text is passed to onConfirm as typed, untrimmed, so callers do their own blank checks.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                singleLine = true,
            )
        },
    )
}

/**
 * This is a single-choice radio list that returns the selected option's value string, not its
 * label.
 */
@Composable
private fun SelectDialog(
    title: String,
    options: List<SelectOption>,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The first option's value is preselected, or an empty string when options is empty, so OK
    // always yields a string and never null.
    var selected by remember { mutableStateOf(options.firstOrNull()?.value ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(selected) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column {
                // Both the whole row and the radio button select an option. Selection is matched
                // by value, so two options sharing a value would both show as selected.
                for (opt in options) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { selected = opt.value }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected == opt.value, onClick = { selected = opt.value })
                        Spacer(Modifier.width(8.dp))
                        Text(opt.label)
                    }
                }
            }
        },
    )
}

/**
 * The dialog does not hide itself; onConfirm and onDismiss are expected to clear the caller's
 * state.
 */
@Composable
private fun ConfirmDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
    )
}

// ===========================================================================
// Department details sheet - employee + head management.
// ===========================================================================
@Composable
private fun DepartmentDetailsSheet(
    item: DepartmentItem,
    model: DepartmentsViewModel,
    onAddEmployee: () -> Unit,
    onClose: () -> Unit,
) {
    // members turns head ids into display names, and departments feeds the move picker; both come
    // from the shared view model, so new emissions redraw the sheet. The caller looks item up
    // again in the latest department list and falls back to the captured item when it is no longer
    // present.
    val members by model.orgMembers.collectAsState()
    val departments by model.departments.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value opens the move picker for that user. The state lives in this sheet, so the
    // picker disappears together with the sheet.
    var moveEmployeeUserId by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onClose) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(item.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            if (item.description.isNotBlank()) {
                Text(item.description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Известные начальники: ${item.headIds.size}", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.weight(1f))
                Button(onClick = onAddEmployee) { Text("+ Сотрудник") }
            }
            Spacer(Modifier.height(8.dp))
            // This hint shows only when the department lists no heads at all.
            if (item.headIds.isEmpty()) {
                Text(
                    "Начальников нет. Добавьте сотрудника и назначьте его начальником.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // One row per head with three actions; the middle one opens
                // the "move into another department" picker.
                for (headId in item.headIds) {
                    // A head not found among org members is shown by its raw id.
                    val head = members.firstOrNull { it.userId == headId }
                    val display = head?.displayName ?: headId
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(display, style = MaterialTheme.typography.bodyLarge)
                            Text("Начальник", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                        }
                        // These actions launch in this sheet's own scope, so dismissing the sheet
                        // cancels any call still running.
                        TextButton(onClick = {
                            scope.launch { departmentDetailsSheetSetHead(model, item, headId, context) }
                        }) { Text("Снять") }
                        TextButton(onClick = { moveEmployeeUserId = headId }) {
                            Text("Переместить")
                        }
                        TextButton(onClick = {
                            scope.launch {
                                // setHead is called with true, and the result is reported by
                                // toast: success shows a fixed message, and failure shows the text
                                // from model.userMessage.
                                model.setHead(item.id, headId, true)
                                    .onSuccess { Toast.makeText(context, "Начальник назначен", Toast.LENGTH_SHORT).show() }
                                    .onFailure { Toast.makeText(context, model.userMessage(it), Toast.LENGTH_SHORT).show() }
                            }
                        }) { Text("Сделать") }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Unlike the screen-level pickers, this one has no empty entry. With no other department the
    // list is empty, SelectDialog returns an empty string, and the isNotEmpty check turns
    // confirming into a plain close.
    moveEmployeeUserId?.let { employeeId ->
        val options = departments.filter { it.id != item.id }
            .map { SelectOption(it.id, it.name) }
        SelectDialog(
            title = "Перевести в отдел",
            options = options,
            onConfirm = { targetId ->
                moveEmployeeUserId = null
                if (targetId.isNotEmpty()) scope.launch {
                    // Both the department the employee leaves and the department chosen as the
                    // target are passed on.
                    departmentDetailsSheetMoveEmployee(model, item, targetId, employeeId, context)
                }
            },
            onDismiss = { moveEmployeeUserId = null },
        )
    }
}

/** Вариант выбора в диалоге: [value] уходит в обработчик, [label] показывается. */
internal data class SelectOption(val value: String, val label: String)

/**
 * This helper shows a short-duration toast with the given text.
 */
internal fun showToast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

/**
 * This simply forwards to showToast with the same context and message.
 */
internal fun departmentsScreenToast(ctx: Context, msg: String) = showToast(ctx, msg)
