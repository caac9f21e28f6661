/*
 * Holds voice clip metadata from JSON; every field defaults, so any key may be absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceInfo(
    val id: String = "",
    val url: String = "",
    @SerialName("duration_ms") val durationMs: Int = 0,
    val waveform: List<Float> = emptyList(),
    val size: Long = 0L,
)
