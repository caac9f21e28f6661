/*
 * Holds a finished recording's file, duration in milliseconds and waveform.
 */
package ru.calneria.app.ui.chats

import java.io.File

data class VoiceRecordingResult(
    val file: File,
    val durationMs: Int,
    val waveform: List<Float>,
)
