/*
 * Switches org-wide visibility on the server, then updates _currentDoc only if that call returned
 * without throwing; failures set _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runSetPublicInOrg(
    cur: DocFull,
    enable: Boolean,
) {
    try {
        TransportManager.api.docsSetPublicInOrg(cur.id, enable)
        _currentDoc.value = cur.copy(publicInOrg = enable)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
