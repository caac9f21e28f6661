/*
 * Serializable mute state: a muted flag plus an optional until string, which defaults to null so
 * input lacking that key still decodes.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class MuteStatusResponse(
    val muted: Boolean,
    val until: String? = null
)
