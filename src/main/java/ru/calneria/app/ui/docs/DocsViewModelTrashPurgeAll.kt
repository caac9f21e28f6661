/*
 * Purges all of org's trash on the server, then reloads the trash for scope; any exception's
 * message goes to _error instead.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runTrashPurgeAll(org: String, scope: String) {
    try {
        TransportManager.api.docsTrashPurgeAll(org)
        loadTrash(scope)
    } catch (e: Exception) {
        // e.message can be null, so _error may be set to null.
        _error.value = e.message
    }
}
