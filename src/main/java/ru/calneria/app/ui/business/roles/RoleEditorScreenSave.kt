/*
 * Shows short toasts and runs the role editor's save, turning the editor's state holders into a
 * create or update call on the view model.
 */
package ru.calneria.app.ui.business.roles

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

internal suspend fun RoleEditorScreenSave(
    roleId: String?,
    vm: RolesViewModel,
    permsState: MutableState<Map<String, String>>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    parentRoleIdState: MutableState<String>,
    isSystemState: MutableState<Boolean>,
    ctx: Context,
    onClose: () -> Unit,
    savingState: MutableState<Boolean>,
) {
    // Each permission key and its scope become one PermissionAssignment, and the map's keys keep
    // permissions unique.
    val permsList = permsState.value.map { PermissionAssignment(it.key, it.value) }
    // A null roleId means the role does not exist yet, so create is called; otherwise update is
    // called.
    val result = if (roleId == null) {
        vm.create(
            name = nameState.value,
            description = descriptionState.value,
            parentRoleId = parentRoleIdState.value,
            perms = permsList,
        )
    } else {
        // System roles keep their name and parent; only description and permissions are sent
        vm.update(
            roleId = roleId,
            name = if (isSystemState.value) null else nameState.value,
            description = descriptionState.value,
            parentRoleId = if (isSystemState.value) null else parentRoleIdState.value,
            parentRoleIdSet = !isSystemState.value,
            perms = permsList,
        )
    }
    // On failure the view model turns the exception into a message shown as a toast, and the
    // editor stays open.
    result.exceptionOrNull()?.let { toast(ctx, vm.userMessage(it)) }
    if (result.isSuccess) onClose()
    // Reset after either outcome, so a caller that sets this flag before saving sees it cleared
    // once the call returns.
    savingState.value = false
}
