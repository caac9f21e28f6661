package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

/** Delete the currently-open doc. Reloads the list after success. */
suspend fun DocsViewModel.runDeleteCurrent(cur: DocFull, onDeleted: () -> Unit) {
    try {
        TransportManager.api.docsDelete(cur.id)
        // Cleared only after the server delete succeeds, so the callback and reload see no current
        // doc.
        _currentDoc.value = null
        onDeleted()
        load()
    } catch (e: Exception) { _error.value = e.message }
}
