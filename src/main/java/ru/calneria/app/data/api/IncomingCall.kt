/*
 * Carries an incoming call's identifiers and optional caller name, serialized with snake_case JSON
 * keys.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingCall(
    @SerialName("call_id") val callId: String,
    @SerialName("caller_id") val callerId: String,
    @SerialName("caller_name") val callerName: String? = null,
)
