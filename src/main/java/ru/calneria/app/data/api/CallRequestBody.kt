/*
 * Serializes the callee id and an optional SDP offer under the snake_case JSON keys callee_id and
 * sdp_offer.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallRequestBody(
    @SerialName("callee_id") val calleeId: String,
    @SerialName("sdp_offer") val sdpOffer: String = "",
)
