/*
 * Revokes a share link by id, then reloads the share links from the server; errors set _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runShareRevoke(id: String) {
    try {
        TransportManager.api.docsShareRevoke(id)
        loadShareLinks()
    } catch (e: Exception) {
        _error.value = e.message
    }
}
