package ru.calneria.app.transport

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Кадр протокола транспорта. */
data class Frame(val id: Int = 0, val msgType: String, val method: String, val payload: JsonObject) {
    /** Имя события и его данные — те же [method] и [payload]. */
    val type: String get() = method
    val data: JsonObject get() = payload
    val chatId: String? get() = payload["chat_id"]?.jsonPrimitive?.contentOrNull
}
