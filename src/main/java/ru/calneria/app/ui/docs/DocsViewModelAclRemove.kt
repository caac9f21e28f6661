/*
 * Revokes one ACL entry by its id, then calls loadAcl; exceptions set _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

/** Revoke an ACL entry. */
suspend fun DocsViewModel.runAclRemove(id: String) {
    try {
        TransportManager.api.docsAclRemove(id)
        loadAcl()
    } catch (e: Exception) { _error.value = e.message }
}
