package ru.calneria.app.transport

import kotlinx.serialization.json.JsonObject

/** Кадр протокола транспорта. */
data class Frame(val id: Int = 0, val msgType: String, val method: String, val payload: JsonObject)
