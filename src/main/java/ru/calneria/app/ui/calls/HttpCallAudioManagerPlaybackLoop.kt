package ru.calneria.app.ui.calls

import kotlinx.coroutines.delay

import ru.calneria.app.util.DebugLog

/**
 * Playback + jitter-buffer drain.
 *
 * Polls the jitter deque every 5ms while it is empty (not busy-wait).
 */
internal suspend fun HttpCallAudioManager.playbackLoop() {
    while (isRunning.get()) {
        // Only the dequeue holds jitterLock. The AudioTrack write happens outside it.
        val pcm: ShortArray? = synchronized(jitterLock) {
            if (jitterQueue.isNotEmpty()) jitterQueue.pollFirst() else null
        }
        if (pcm == null) {
            delay(5)
            continue
        }
        try {
            // Fade-in: пока остаются `fadeInSamplesRemaining`
            // сэмплов, громкость плавно нарастает.
            if (fadeInSamplesRemaining > 0) {
                applyFadeIn(pcm)
            }
            // A frame that fails to write is dropped, and the loop goes on.
            audioTrack?.write(pcm, 0, pcm.size)
        } catch (e: Exception) {
            // Write errors during shutdown are not logged.
            if (isRunning.get()) {
                DebugLog.add("CallAudioEngine", "audioTrack.write error: ${e.message}")
            }
        }
    }
}
