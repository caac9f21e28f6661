/*
 * Deletes a category, then reloads categories; if either step throws, its message becomes the
 * error value.
 */
package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

suspend fun RequestsViewModel.categoryDelete(id: String) {
    try {
        TransportManager.api.reqCatDelete(id)
        loadCategories()
    } catch (e: Exception) {
        _error.value = e.message
    }
}
