/*
 * Sets who can see a category and reloads categories only on success. The result and any server
 * error text go to the callback, and exceptions are reported as failure.
 */
package ru.calneria.app.ui.business.requests

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

suspend fun RequestsViewModel.categorySetVisibility(
    categoryId: String,
    mode: String,
    roles: List<String>,
    depts: List<String>,
    onDone: (Boolean, String?) -> Unit
) {
    try {
        // A non-numeric category id is sent as 0, and non-numeric department ids are dropped, e.g.
        // ["5","x"] sends [5].
        val catIdLong = categoryId.toLongOrNull() ?: 0L
        val deptsLong = depts.mapNotNull { it.toLongOrNull() }
        val json = TransportManager.api
            .reqCatSetVisibility(catIdLong, mode, roles, deptsLong)
        // Success needs the "ok" field to read exactly true; a missing field counts as failure.
        val ok = json["ok"]?.jsonPrimitive?.contentOrNull == "true"
        if (ok) loadCategories()
        onDone(ok, json["error"]?.jsonPrimitive?.contentOrNull)
    } catch (e: Exception) {
        onDone(false, e.message)
    }
}
