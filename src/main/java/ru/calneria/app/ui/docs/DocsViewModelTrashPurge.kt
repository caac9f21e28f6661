/*
 * Purges a trashed item by id, then reloads the trash list, which is the only use of scope; errors
 * set _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runTrashPurge(
    id: String,
    scope: String,
) {
    try {
        TransportManager.api.docsTrashPurge(id)
        loadTrash(scope)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
