/*
 * Assigns one user as executor, sent as a single-item list, then reloads the list and detail;
 * failures set the error value.
 */
package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

suspend fun RequestsViewModel.assignExecutor(id: String, userId: String) {
    try {
        TransportManager.api.reqV3AssignExecutor(id, listOf(userId))
        loadList()
        loadDetail(id)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
