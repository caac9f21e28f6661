/*
 * Serializable muted flag with an optional until string that defaults to null when omitted.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MuteRequest(
    val muted: Boolean,
    val until: String? = null,
)
