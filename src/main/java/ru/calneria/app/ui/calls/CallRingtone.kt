package ru.calneria.app.ui.calls

import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import ru.calneria.app.ui.settings.NotificationSettings
import ru.calneria.app.util.DebugLog

/**
 * Звук звонка: входящий — мелодия (из настроек уведомлений, иначе системная), исходящий — гудки.
 * Каналы уведомлений о звонках беззвучны, звонит только это. Один экземпляр на процесс, чтобы
 * остановить звук мог не тот, кто его запустил (уведомление, экран звонка).
 */
class CallRingtone private constructor(private val context: Context) {
    private var ringtone: Ringtone? = null
    private var tone: ToneGenerator? = null

    @Synchronized
    fun start(isOutgoing: Boolean) {
        stop()
        try {
            if (isOutgoing) {
                tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply {
                    startTone(ToneGenerator.TONE_SUP_RINGTONE)
                }
            } else {
                val uri = NotificationSettings.load(context).ringtoneUri?.let(Uri::parse)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                    play()
                }
            }
        } catch (e: Exception) {
            DebugLog.add("RINGTONE", "start failed: ${e.message}")
        }
    }

    @Synchronized
    fun stop() {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
        try { tone?.release() } catch (_: Exception) {}
        tone = null
    }

    companion object {
        @Volatile private var instance: CallRingtone? = null

        fun obtain(context: Context): CallRingtone = instance ?: synchronized(this) {
            instance ?: CallRingtone(context.applicationContext).also { instance = it }
        }
    }
}
