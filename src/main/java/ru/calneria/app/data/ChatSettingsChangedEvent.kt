/*
 * Event carried by ChatSettingsEventBus; pairs one chatId with two separate JsonObjects, fields
 * and payload.
 */
package ru.calneria.app.data

import kotlinx.serialization.json.JsonObject

data class ChatSettingsChangedEvent(
    val chatId: String,
    val fields: JsonObject,
    val payload: JsonObject
)
