/*
 * Adds a proxy by URL, reloads the list and active id, and confirms with a snack.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import ru.calneria.app.proxy.ProxyEntry
import ru.calneria.app.proxy.ProxyManager

internal suspend fun addProxy(url: String, entries: MutableState<List<ProxyEntry>>, activeId: MutableState<String?>, snack: MutableState<String?>, showAddDialog: MutableState<Boolean>) {
    try {
        ProxyManager.add(url)
        refreshProxies(entries, activeId)
        setSnackMessage(snack, "Прокси добавлен")
        // Runs only after add and refresh succeed; an exception leaves the dialog open and sets an
        // error snack instead.
        setShowAddDialog(showAddDialog, false)
    } catch (e: Exception) {
        setSnackMessage(snack, "Ошибка: ${e.message ?: "бад URL"}")
    }
}
