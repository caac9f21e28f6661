/*
 * Decodes the incoming-call reply; a missing has_call becomes false and a missing call becomes
 * null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingCallResponse(
    val ok: Boolean, @SerialName("has_call") val hasCall: Boolean = false, val call: IncomingCall? = null
)
