/*
 * Shows a dialog where the user picks one of the given roles for a member, and passes the chosen
 * role id to onAssign. The selection is kept in local state. The confirm button reads that state,
 * and cancelling or dismissing calls only onDismiss.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Назначение сотруднику [memberName] одной из ролей организации; «Назначить» доступна после выбора. */
@Composable
internal fun AssignRoleDialog(memberName: String, roles: List<RoleItem>, onAssign: (roleId: String) -> Unit, onDismiss: () -> Unit) {
    // The empty string means nothing is chosen yet. remember has no key, so if roles change while
    // the dialog stays open, the current choice is kept.
    val selected = remember { mutableStateOf("") }
    // Built once from the roles and the selection state, then called with each row index inside
    // the lazy column below.
    val rowContent = AssignRoleItem(roles, selected)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = AssignRoleDialogTitle,
        text = {
            Column {
                Text(memberName)
                LazyColumn(Modifier.heightIn(max = 240.dp)) { items(roles.size) { rowContent(it) } }
            }
        },
        confirmButton = {
            TextButton(onClick = { onAssign(selected.value) }, enabled = selected.value.isNotEmpty(), content = AssignRoleConfirmLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = AssignRoleCancelLabel) },
    )
}
