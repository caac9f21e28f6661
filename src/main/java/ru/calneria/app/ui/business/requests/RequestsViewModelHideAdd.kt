/*
 * Adds a hide entry for a request, user and department. It tells the callback whether the
 * response's ok field reads true and passes along its error text. Nothing is reloaded, and
 * exceptions report false with their message.
 */
package ru.calneria.app.ui.business.requests

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

suspend fun RequestsViewModel.hideAdd(
    requestId: String,
    userId: String,
    deptId: String,
    onDone: (Boolean, String?) -> Unit
) {
    try {
        val json = TransportManager.api
            .reqHideAdd(requestId, userId, deptId)
        val ok = json["ok"]?.jsonPrimitive?.contentOrNull == "true"
        onDone(ok, json["error"]?.jsonPrimitive?.contentOrNull)
    } catch (e: Exception) {
        onDone(false, e.message)
    }
}
