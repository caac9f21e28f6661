/*
 * Saves the trimmed title on the server, then mirrors it into _currentDoc only if that call
 * succeeded; failures set _error.
 */
package ru.calneria.app.ui.docs

import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runSaveTitle(cur: DocFull, newTitle: String) {
    try {
        TransportManager.api.docsUpdateTitle(cur.id, newTitle.trim())
        _currentDoc.value = cur.copy(title = newTitle.trim())
    } catch (e: Exception) {
        _error.value = e.message
    }
}
