package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

/** Change permission of an existing ACL entry. */
suspend fun DocsViewModel.runAclUpdate(id: String, permission: String) {
    try {
        TransportManager.api.docsAclUpdate(id, permission)
        // The list reloads only after the server accepts; a failure leaves it unchanged.
        loadAcl()
    } catch (e: Exception) { _error.value = e.message }
}
