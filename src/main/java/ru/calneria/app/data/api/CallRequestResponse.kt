/*
 * Decoded reply with an ok flag; call_id maps to callId, and both it and error fall back to
 * defaults when absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallRequestResponse(
    val ok: Boolean,
    @SerialName("call_id") val callId: String = "",
    val error: String? = null,
)
