/*
 * Renders the organization's roles and its members in one lazy column, and switches between four
 * overlays held in local state: the role editor, the own-permissions screen, the
 * delete-with-reassignment dialog and the assign-role dialog. Roles come from RolesViewModel and
 * members from a DepartmentsViewModel, and one effect points both at the org. The editor and
 * permissions screens replace everything through early returns, while the two dialogs are composed
 * above the scaffold. Delete and assign run in a coroutine and report failures only as short
 * toasts.
 */
package ru.calneria.app.ui.business.roles

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.ui.business.departments.DepartmentsViewModel
import ru.calneria.app.ui.business.departments.OrgMemberLite

/**
 * Роли организации. Редактор роли и «Мои права» открываются на месте списка; удаление роли
 * переводит её сотрудников на выбранную роль. Под ролями — сотрудники: нажатие назначает роль.
 */
@Composable
fun RolesScreen(orgId: String, onBack: () -> Unit, vm: RolesViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Сотрудники организации — из того же списка, что у экрана отделов.
    val staff: DepartmentsViewModel = viewModel()
    // Keyed on orgId, so both view models are switched again only when the screen receives a
    // different org, not on every recomposition.
    LaunchedEffect(orgId) { vm.setOrg(orgId); staff.setOrg(orgId) }
    val roles by vm.roles.collectAsState()
    val members by staff.orgMembers.collectAsState()
    val error by vm.error.collectAsState()
    // null — список; "" — новая роль; иначе id редактируемой роли.
    var editing by remember { mutableStateOf<String?>(null) }
    var myPermsShown by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<RoleItem?>(null) }
    var assignTarget by remember { mutableStateOf<OrgMemberLite?>(null) }

    // Returning here skips the dialogs and the scaffold, so only the editor is shown. The empty
    // string becomes null for the editor, which marks a new role, and onClose brings the list back
    // by clearing editing.
    editing?.let { id ->
        RoleEditorScreen(orgId, id.ifEmpty { null }, roles, onClose = { editing = null }, vm = vm)
        return
    }
    // Checked after editing, so if both are set the editor wins; onBack clears the flag to return
    // to the list.
    if (myPermsShown) {
        MyPermissionsScreen(vm, onBack = { myPermsShown = false })
        return
    }
    // The replacement choices exclude the role being deleted. State remembered inside this block
    // is forgotten when deleteTarget returns to null, so each new delete starts with a fresh
    // selection.
    deleteTarget?.let { target ->
        val others = roles.filter { it.id != target.id }
        // Preselects the first system role among the remaining ones, or the empty string when
        // there is none; an untouched empty choice is passed to delete as is.
        val reassignTo = remember { mutableStateOf(others.firstOrNull { it.isSystem }?.id ?: "") }
        val rowContent = AssignRoleItem(others, reassignTo)
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = DeleteRoleDialogTitle,
            text = {
                Column {
                    Text("Сотрудники с ролью «${target.name}» получат роль:")
                    LazyColumn(Modifier.heightIn(max = 240.dp)) { items(others.size) { rowContent(it) } }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget = null
                    scope.launch {
                        // deleteTarget is cleared before this call, so the dialog is already gone;
                        // a failure appears only as a toast with text from vm.userMessage, and
                        // nothing is retried.
                        vm.delete(target.id, reassignTo.value)
                            .onFailure { Toast.makeText(context, vm.userMessage(it), Toast.LENGTH_SHORT).show() }
                    }
                }, content = DeleteRoleConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }, content = DeleteRoleCancelLabel) },
        )
    }

    // Opened by tapping a member card. The dialog is closed before assign starts, so here too a
    // failure surfaces only as a toast.
    assignTarget?.let { member ->
        AssignRoleDialog(member.displayName, roles, onAssign = { roleId ->
            assignTarget = null
            scope.launch {
                vm.assign(member.userId, roleId)
                    .onFailure { Toast.makeText(context, vm.userMessage(it), Toast.LENGTH_SHORT).show() }
            }
        }, onDismiss = { assignTarget = null })
    }

    Scaffold(topBar = {
        TopAppBar(
            title = RolesTitle,
            navigationIcon = { IconButton(onClick = onBack, content = RolesBackIcon) },
            actions = {
                IconButton(onClick = { myPermsShown = true }, content = MyPermissionsIcon)
                IconButton(onClick = { editing = "" }, content = CreateRoleIcon)
            },
        )
    }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The error is wrapped in an Exception so it goes through the same userMessage call as
            // failed actions; it appears as the first item, above the roles.
            error?.let { e -> item { Text(vm.userMessage(Exception(e)), color = MaterialTheme.colorScheme.error) } }
            // Keyed by role id so rows keep their identity across list updates; tapping a card
            // opens the editor for that role.
            items(roles, key = { it.id }) { role ->
                Card(Modifier.fillMaxWidth().clickable { editing = role.id }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(role.name, style = MaterialTheme.typography.titleSmall)
                                if (role.isSystem) Surface(color = MaterialTheme.colorScheme.secondaryContainer, content = SystemRoleBadge)
                            }
                            if (role.description.isNotBlank()) Text(role.description, style = MaterialTheme.typography.bodySmall)
                            Text("Сотрудников: ${role.memberCount}", style = MaterialTheme.typography.labelSmall)
                        }
                        // Only non-system roles get a delete button, so a system role never
                        // becomes deleteTarget from this list.
                        if (!role.isSystem) IconButton(onClick = { deleteTarget = role }, content = OrgRoleDeleteIcon)
                    }
                }
            }
            // Заголовок читает members: лямбда без захвата дала бы ComposableSingletons$RolesScreenKt,
            // а он уже задан в RolesScreenSingletons.kt.
            if (members.isNotEmpty()) item { Text("Сотрудники: ${members.size}", style = MaterialTheme.typography.titleSmall) }
            // The "member/" prefix keeps member keys apart from role ids in the same lazy column,
            // which does not accept duplicate keys.
            items(members, key = { "member/" + it.userId }) { member ->
                Card(Modifier.fillMaxWidth().clickable { assignTarget = member }) {
                    Text(member.displayName, Modifier.padding(12.dp))
                }
            }
        }
    }
}

/** Мои права в организации: ключ права и его область. */
@Composable
private fun MyPermissionsScreen(vm: RolesViewModel, onBack: () -> Unit) {
    // Reads the permissions from the same view model the roles screen passes in; this screen does
    // not set the org itself.
    val perms by vm.myPerms.collectAsState()
    Scaffold(topBar = {
        TopAppBar(title = MyPermissionsTitle, navigationIcon = { IconButton(onClick = onBack, content = MyPermissionsBackIcon) })
    }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp)) {
            // The key joins permission key and scope, so one permission held in two scopes gives
            // two rows. The group title is looked up by the text before the first dot, for example
            // "tasks" from "tasks.edit"; a key without a dot is used whole.
            items(perms, key = { it.key + "/" + it.scope }) { p ->
                Text("${vm.groupTitle(p.key.substringBefore('.'))}: ${p.key} · ${p.scope}", modifier = Modifier.padding(vertical = 4.dp))
            }
        }
    }
}
