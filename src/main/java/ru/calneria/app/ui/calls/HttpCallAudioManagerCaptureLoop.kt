/*
 * Reads 960-sample frames from audioRecord while isRunning holds, optionally boosts them by
 * micGainMul, and sends each one as an Opus packet or as raw PCM, depending on activeCodec. The
 * buffers are allocated once and reused for every frame. A short read, a muted frame or an Opus
 * encode failure skips only that frame, but any send failure returns and ends capture.
 */
package ru.calneria.app.ui.calls

import ru.calneria.app.transport.CallCodec
import ru.calneria.app.transport.DataPlaneClient
import ru.calneria.app.util.DebugLog

private fun HttpCallAudioManager.captureLoop(dp: DataPlaneClient) {
    val pcm = ShortArray(960)
    val opusBuf = ByteArray(4000)
    // 960 сэмплов × 2 байта = 1920 байта
    val pcmBytes = ByteArray(1920)

    while (isRunning.get()) {
        val read = audioRecord?.read(pcm, 0, 960) ?: 0
        // Muted frames are still read from the recorder but are never sent.
        if (read <= 0 || isMuted.get()) continue
        // Partial frames are dropped, so every frame that is sent holds exactly 960 samples.
        if (read != 960) continue

        // Программное усиление микрофона. Без clipping:
        // saturate at ±32767.
        val gainMul = micGainMul
        // A gain near 1.0 skips the boost; at gain 2.0, sample 20000 becomes 40000 and is clamped
        // to 32767.
        if (gainMul > 1.001f) {
            for (i in 0 until read) {
                val boosted = (pcm[i] * gainMul).toInt()
                pcm[i] = when {
                    boosted > 32767 -> 32767
                    boosted < -32768 -> -32768
                    else -> boosted.toShort()
                }
            }
        }

        when (activeCodec) {
            CallCodec.Opus -> {
                val enc = opusEncoder ?: continue
                val encoded = try {
                    enc.encode(pcm, 0, 960, opusBuf, 0, opusBuf.size)
                } catch (e: Exception) {
                    DebugLog.add("CallAudioEngine", "opus encode error: ${e.message}")
                    continue
                }
                if (encoded <= 0) continue

                // Copy only the encoded bytes, since opusBuf is overwritten by the next frame.
                val packet = opusBuf.copyOf(encoded)
                // Sequence numbers advance only for frames that encoded successfully.
                val seq = outSeq.getAndIncrement()
                try {
                    dp.sendAudio(seq, packet)
                    sentBytes.addAndGet(encoded.toLong())
                    sentFrames.incrementAndGet()
                } catch (e: Exception) {
                    DebugLog.add("CallAudioEngine", "send error: ${e.message}")
                    return
                }
            }
            CallCodec.RawPcm -> {
                // ShortArray → ByteArray (little-endian, без
                // заголовка).
                for (i in 0 until 960) {
                    val s = pcm[i].toInt()
                    // Low byte first: sample -2 (0xFFFE) becomes the bytes 0xFE, 0xFF.
                    pcmBytes[i * 2]     = (s and 0xFF).toByte()
                    pcmBytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }
                try {
                    dp.sendRawPcm(pcmBytes)
                    sentBytes.addAndGet(pcmBytes.size.toLong())
                    sentFrames.incrementAndGet()
                } catch (e: Exception) {
                    DebugLog.add("CallAudioEngine", "raw_pcm send error: ${e.message}")
                    return
                }
            }
        }
    }
}
