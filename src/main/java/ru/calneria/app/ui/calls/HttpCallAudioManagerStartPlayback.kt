package ru.calneria.app.ui.calls

/**
 * Separate playback loop — reads from jitter buffer, writes to AudioTrack with fade-in.
 */
internal suspend fun HttpCallAudioManager.startPlayback() {
    // Suspends until isRunning becomes false.
    playbackLoop()
}
