/*
 * Asks the server to add an ACL entry for the doc, then calls loadAcl.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

/** Add an ACL entry. */
suspend fun DocsViewModel.runAclAdd(cur: DocFull, granteeKind: String, granteeId: String?, permission: String) {
    try {
        TransportManager.api.docsAclAdd(cur.id, granteeKind, granteeId, permission)
        // Skipped when the add call throws.
        loadAcl()
    } catch (e: Exception) { _error.value = e.message }
}
