/*
 * Draws the role editor's save button as a composable that is called with a row scope. The class
 * keeps references to the editor's shared mutable form state. On click, it passes all of that
 * state to RoleEditorScreenSave inside the given coroutine scope. The saving flag blocks repeated
 * clicks while a save is pending.
 */
package ru.calneria.app.ui.business.roles

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These MutableState parameters are shared with the caller, so any writes made by the save routine
 * reach the caller's state.
 */
class RoleSaveAction(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val ctx: Context,
    private val roleId: String,
    private val vm: RolesViewModel,
    private val perms: MutableState<Map<String, String>>,
    private val description: MutableState<String>,
    private val parentRoleId: MutableState<String>,
    private val isSystem: MutableState<Boolean>,
    private val onClose: () -> Unit
) {
    @Composable operator fun invoke(rowScope: RowScope) {
                    // The checks run in order. A pending save makes the click do nothing. A blank
                    // or whitespace-only name shows a toast and stops. Only after both checks is
                    // saving set to true, and that happens before the launch, so a quick second
                    // tap is also ignored.
                    TextButton(
                        onClick = {
                            if (saving.value) return@TextButton
                            if (name.value.isBlank()) { toast(ctx, "Введите название"); return@TextButton }
                            saving.value = true
                            scope.launch {
                                // The shared form state, including the saving flag, goes to
                                // RoleEditorScreenSave; nothing in this class sets saving back to
                                // false. An empty roleId there means a new role.
                                RoleEditorScreenSave(roleId.ifEmpty { null }, vm, perms, name, description, parentRoleId, isSystem, ctx, onClose, saving)
                            }
                        }
                    ) {
                        // An empty roleId labels the button for creating a role; any other id
                        // labels it for saving an existing one.
                        Text(if (roleId.isEmpty()) "Создать" else "Сохранить",
                            fontWeight = FontWeight.Bold)
                    }
    }
}
