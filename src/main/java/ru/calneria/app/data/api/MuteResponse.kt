/*
 * Serializable payload with a single field, a boolean ok flag.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class MuteResponse(
    val ok: Boolean
)
