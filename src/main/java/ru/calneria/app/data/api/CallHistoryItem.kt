/*
 * Holds one call-history entry for kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties through SerialName.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires call_id, caller_id and callee_id; any other missing key falls back to an empty
 * string, null or false.
 */
@Serializable
data class CallHistoryItem(
    @SerialName("call_id") val callId: String,
    @SerialName("caller_id") val callerId: String,
    @SerialName("callee_id") val calleeId: String,
    val status: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
    @SerialName("caller_name") val callerName: String? = null,
    @SerialName("callee_name") val calleeName: String? = null,
    @SerialName("is_video") val isVideo: Boolean = false,
)
