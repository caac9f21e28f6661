/*
 * One recorded action by an actor; the document id, title and JSON payload may be null.
 */
package ru.calneria.app.ui.docs

import kotlinx.serialization.json.JsonElement

data class DocLogEvent(
    val id: String,
    val docId: String?,
    val docTitle: String?,
    val actorId: String,
    val actorName: String,
    val action: String,
    val payload: JsonElement?,
    val createdAt: String,
)
