/*
 * Restores one trashed item by id, then reloads the trash for scope; failures put the exception
 * message into _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runTrashRestore(id: String, scope: String) {
    try {
        TransportManager.api.docsTrashRestore(id)
        loadTrash(scope)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
