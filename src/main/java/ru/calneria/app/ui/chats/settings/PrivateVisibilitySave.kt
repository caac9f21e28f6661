/*
 * Saves the chosen set of visible roles for the paired chat on the IO dispatcher. If the save
 * fails, it shows a toast with the error and rewrites the selection state.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ChatRoleInfo

internal suspend fun privateVisibilitySave(
    pairedChatId: String,
    next: Set<String>,
    context: Context,
    isSel: Boolean,
    role: ChatRoleInfo,
    selected: MutableState<Set<String>>,
) {
    runCatching {
        withContext(Dispatchers.IO) { setPairedVisibilityRoles(pairedChatId, next) }
    }.onFailure { e ->
        showToast(context, "Не удалось сохранить: ${e.message}")
        // Rolls the role back into or out of the set. For example, with isSel true, next {a} and
        // role b, the selection becomes {a, b}.
        selected.value = if (isSel) next + role.roleId else next - role.roleId
    }
}
