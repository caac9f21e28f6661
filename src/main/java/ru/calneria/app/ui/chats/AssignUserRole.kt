/*
 * Applies a role assignment or removal remotely on the IO dispatcher, then updates the in-memory
 * map from user id to role ids. If the remote call throws, the map is left unchanged and a long
 * toast shows the error.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Назначить или снять роль в чате и обновить локальный список ролей (тост об ошибке). */
internal suspend fun assignUserRole(
    uid: String,
    assign: Boolean,
    roleId: String,
    context: Context,
    chatId: String,
    userRoles: MutableState<Map<String, List<String>>>,
) {
    try {
        withContext(Dispatchers.IO) { updateRoleAssignment(assign, chatId, uid, roleId) }
        val list = userRoles.value[uid]
        // A user missing from the map starts with no roles. Going through a set keeps each role
        // listed once, so assigning twice or removing an absent role has no effect.
        val set = (list ?: emptyList()).toMutableSet()
        if (assign) set.add(roleId) else set.remove(roleId)
        // A new map is built and assigned instead of being mutated in place, so the state holder
        // receives a changed value.
        val newMap = userRoles.value.toMutableMap()
        newMap[uid] = set.toList()
        userRoles.value = newMap
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось изменить роль: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
