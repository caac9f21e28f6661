package ru.calneria.app.data.repository

import org.json.JSONObject

/**
 * Absent keys, JSON null and empty strings all yield null.
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key, "").ifEmpty { null } else null
}
