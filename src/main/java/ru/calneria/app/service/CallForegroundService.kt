/*
 * Keeps a call alive in the foreground and runs two call flows chosen by the intent action in
 * onStartCommand. Each start except the end action goes through ensureRunning. It posts
 * notification 2, promotes the service with a foreground type chosen by API level, and takes a
 * partial-CPU wake lock and, where supported, a proximity wake lock; onDestroy releases both. The
 * accept action runs startHeadlessAccept on the IO scope: it asks the server to accept, registers
 * the CallSession, starts audio with the returned token, and shows an ongoing CallStyle
 * notification whose end button sends the end action back to this service. The end action sends
 * end to the server unless the remote side ended the call, then releases the session and stops the
 * service; most accept failures cancel the incoming notification and stop the service as well.
 */
package ru.calneria.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.push2.Push2OneShot
import ru.calneria.app.transport.CallCodec
import ru.calneria.app.ui.calls.ActiveCallActivity
import ru.calneria.app.ui.calls.CallSession
import ru.calneria.app.ui.calls.HttpCallAudioManager
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.util.DebugLog

/**
 * Foreground-service сопровождения звонка.
 *
 * Без action — просто держит процесс в foreground с ongoing-notification
 * и wake lock'ами на время звонка.
 *
 * `ACTION_ACCEPT_HEADLESS` — принимает звонок через `Push2OneShot.accept`,
 * запускает аудио и поднимает `ActiveCallActivity`.
 *
 * `ACTION_END_HEADLESS` — завершает звонок (при необходимости шлёт end на
 * сервер), освобождает `CallSession` и останавливает сервис.
 */
class CallForegroundService : Service() {

    /**
     * SupervisorJob lets one failing child coroutine, such as an end request or an accept, fail
     * without cancelling the scope or its other children; all of this work runs off the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Set on each accept so a later accept or onDestroy can cancel it; null until the first
     * accept.
     */
    private var headlessJob: Job? = null
    /**
     * Set by the first ensureRunning on this instance; later starts see it non-null and take no
     * second lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    // Proximity wake lock: гасит экран, когда устройство у уха.
    private var proximityWakeLock: PowerManager.WakeLock? = null

    /**
     * Accept and end return early; any other start falls through to the plain foreground start at
     * the bottom, including a null intent after a sticky restart.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_ACCEPT_HEADLESS) {
            // A missing id becomes the empty string and is rejected by startHeadlessAccept, but
            // only after ensureRunning has already called startForeground.
            val callId = intent.getStringExtra("call_id") ?: ""
            val caller = intent.getStringExtra("caller_name") ?: "Звонок"
            DebugLog.add(TAG, "ACTION_ACCEPT_HEADLESS callId=$callId caller=$caller")
            ensureRunning(caller)
            startHeadlessAccept(callId, caller)
            // START_STICKY lets the system recreate a killed service and call onStartCommand again
            // with a null intent, which lands in the default branch.
            return START_STICKY
        }
        // Завершение звонка: call.end на сервер (если завершил не удалённый
        // участник), release session, stopSelf.
        if (action == ACTION_END_HEADLESS) {
            val callId = intent.getStringExtra("call_id") ?: ""
            // The end intent built by showOngoingCallNotification carries no remote_terminated
            // extra, so it reads false here and an end is sent to the server.
            val remote = intent.getBooleanExtra("remote_terminated", false)
            DebugLog.add(TAG, "ACTION_END_HEADLESS callId=$callId remote=$remote")
            // Убираем ongoing (2) и incoming (50) notifications.
            try {
                // Id 2 is the same id that startForeground and showOngoingCallNotification use; if
                // the manager is missing, the !! throws and the empty catch swallows it.
                getSystemService(NotificationManager::class.java)!!.cancel(2)
                getSystemService(NotificationManager::class.java)!!.cancel(NotificationHelper.CALL_NOTIFICATION_ID)
            } catch (_: Exception) {
            }
            // Runs on the IO scope so onStartCommand returns at once; release and stopSelf run
            // only after the end attempt finishes, whether or not it failed.
            scope.launch {
                if (!remote) {
                    try {
                        Push2OneShot.end(this@CallForegroundService, callId)
                    } catch (_: Exception) {
                    }
                }
                CallSession.release()
                stopSelf()
            }
            // Not sticky, so the system does not recreate the service after its process is killed.
            return START_NOT_STICKY
        }

        // Default path taken by start(); a null intent falls back to the built-in caller name.
        val name = intent?.getStringExtra("caller_name") ?: "Звонок"
        ensureRunning(name)
        return START_STICKY
    }

    /**
     * The locks are taken only while their fields are null, but every call re-creates the channel
     * and re-posts foreground notification 2 with the current caller text.
     */
    private fun ensureRunning(callerName: String) {
        val channelId = "call_channel"
        // IMPORTANCE_LOW makes the channel silent; showOngoingCallNotification posts to the same
        // channel id.
        val channel = NotificationChannel(
            channelId, "Звонки",
            NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle("Василиса")
            .setContentText("Звонок: $callerName")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .build()

        // Тип phoneCall запрашивается только на API 34+; на API 29..33 —
        // без него, ниже API 29 — без типа вообще.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU + 1) {
            try {
                // TIRAMISU + 1 is API 34. A SecurityException leads to exactly one retry without
                // the phoneCall bit; any other exception is only logged.
                startForeground(
                    2, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } catch (e: SecurityException) {
                // Без права на phoneCall повторяем с mediaPlayback + microphone.
                DebugLog.add(TAG, "startForeground PHONE_CALL denied: ${e.message} — retrying without phoneCall bit")
                try {
                    startForeground(
                        2, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                            or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    )
                } catch (e2: Exception) {
                    DebugLog.add(TAG, "startForeground fallback also failed: ${e2.message}")
                }
            } catch (e: Exception) {
                DebugLog.add(TAG, "startForeground SDK34+ unexpected: ${e.message}")
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10-13 (API 29..33): mediaPlayback + microphone без phoneCall.
            try {
                startForeground(
                    2, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                )
            } catch (e: Exception) {
                DebugLog.add(TAG, "startForeground SDK29..33 failed: ${e.message}")
            }
        } else {
            // pre-Q (legacy < 10) — без типа вообще.
            try {
                // Foreground service types exist only from API 29, so the two-argument overload is
                // used below that.
                startForeground(2, notification)
            } catch (e: Exception) {
                DebugLog.add(TAG, "startForeground legacy failed: ${e.message}")
            }
        }
        // PARTIAL_WAKE_LOCK держит CPU во время звонка при заблокированном
        // экране. setReferenceCounted(false) — release в onDestroy снимает его сразу.
        if (wakeLock == null) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // The timeout is 60 * 60 * 1000 = 3,600,000 ms; with reference counting off, one
                // release in onDestroy frees the lock.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calneria:call").apply {
                    setReferenceCounted(false)
                    // Cap на час — на случай если service-stop не дойдёт.
                    acquire(60 * 60 * 1000L)
                }
                DebugLog.add(TAG, "wake lock acquired (calneria:call, partial, 1h cap)")
            } catch (e: Exception) {
                DebugLog.add(TAG, "wake lock acquire failed: ${e.message}")
            }
        }
        // Proximity wake lock берётся, только если устройство его поддерживает.
        if (proximityWakeLock == null) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // While held, this lock lets the system switch the screen off when the proximity
                // sensor is covered; it uses the same one-hour timeout as the partial lock.
                if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    proximityWakeLock = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "calneria:call:proximity",
                    ).apply {
                        setReferenceCounted(false)
                        acquire(60 * 60 * 1000L)
                    }
                    DebugLog.add(TAG, "proximity wake lock acquired")
                } else {
                    DebugLog.add(TAG, "proximity wake lock NOT supported on this device")
                }
            } catch (e: Exception) {
                DebugLog.add(TAG, "proximity wake lock acquire failed: ${e.message}")
            }
        }
    }

    /**
     * Headless accept: accept через Push2OneShot, запуск аудио по data_token,
     * ongoing-notification и запуск `ActiveCallActivity`.
     */
    private fun startHeadlessAccept(callId: String, callerName: String) {
        // A missing call_id arrives here as "", and the service is stopped so the foreground
        // notification from ensureRunning does not stay up.
        if (callId.isBlank()) {
            DebugLog.add(TAG, "headless: empty callId — abort")
            stopSelf()
            return
        }
        // A repeated accept cancels the previous accept coroutine before launching a new one, so
        // headlessJob always refers to the latest accept.
        headlessJob?.cancel()
        headlessJob = scope.launch {
            // Records whether CallSession.acquireHeadless ran, so the catch block releases the
            // session only if it was taken.
            var sessionAcquired = false
            try {
                DebugLog.add(TAG, "headless: start for call=$callId (push2 OneShot)")
                val resp = Push2OneShot.accept(this@CallForegroundService, callId)
                // A null reply counts as a timeout and sends end, while ok false means the server
                // refused, so no end is sent.
                if (resp == null) {
                    DebugLog.add(TAG, "headless: accept reply timeout")
                    abortHeadless(callId, sendEnd = true)
                    return@launch
                }
                if (!resp.optBoolean("ok", false)) {
                    DebugLog.add(TAG, "headless: server rejected accept: ${resp.optString("error")}")
                    abortHeadless(callId, sendEnd = false)
                    return@launch
                }
                // An empty or absent data_token becomes null and aborts with an end; when the
                // reply omits them, the port defaults to 9096 and the codec name to opus.
                val dataToken = resp.optString("data_token", "").takeIf { it.isNotEmpty() }
                val dpPort = resp.optInt("data_plane_port", 9096)
                val codecName = resp.optString("codec", "opus")
                // Only the exact name raw_pcm selects RawPcm; any other value, including an
                // unknown one, falls back to Opus.
                val codec = if (codecName == "raw_pcm") CallCodec.RawPcm
                            else CallCodec.Opus
                if (dataToken == null) {
                    DebugLog.add(TAG, "headless: no data_token in reply")
                    abortHeadless(callId, sendEnd = true)
                    return@launch
                }

                // The scheme is stripped and everything from the first colon is dropped, so a
                // server URL with https, a host and port 8443 reduces to the bare host; the port
                // comes from the reply instead.
                val dpHost = ApiClient.getServerUrl()
                    .removePrefix("https://").removePrefix("http://")
                    .split(":").first()
                DebugLog.add(TAG, "headless: dp host resolved to $dpHost")

                // runCatching means a failure to load or apply CallSettings leaves the manager
                // without them instead of aborting the accept.
                val audio = HttpCallAudioManager().also { audioProvider ->
                    runCatching { audioProvider.configure(CallSettings.load(this@CallForegroundService)) }
                }
                // The session is registered before audio starts, so if startWithToken throws, the
                // catch sees sessionAcquired true and releases it.
                CallSession.acquireHeadless(callId, callerName, audio)
                sessionAcquired = true
                audio.startWithToken(callId, dpHost, dpPort, dataToken, codec)

                // Заменяем incoming notification на ongoing с кнопкой END.
                showOngoingCallNotification(callId, callerName)

                try {
                    val launchIntent = ActiveCallActivity.newIntent(this@CallForegroundService, callId, callerName)
                    startActivity(launchIntent)
                } catch (e: Exception) {
                    DebugLog.add(TAG, "ActiveCallActivity launch failed: ${e.message}")
                }

                DebugLog.add(TAG, "headless: accept OK, audio started (dp=$dpHost:$dpPort codec=$codec)")
            } catch (e: Exception) {
                // Cancellation from a newer accept or from onDestroy is rethrown, so it neither
                // sends end nor stops the service as a failure would.
                if (e is CancellationException) throw e
                DebugLog.add(TAG, "headless accept failed: ${e.message}")
                // runCatching keeps a failing release from skipping abortHeadless.
                if (sessionAcquired) runCatching { CallSession.release() }
                abortHeadless(callId, sendEnd = true)
            }
        }
    }

    /**
     * Прерывание headless accept: снимает incoming notification и при
     * необходимости шлёт end на сервер.
     */
    private fun abortHeadless(callId: String, sendEnd: Boolean) {
        // Only the incoming notification is cancelled here; notification 2 belongs to the
        // foreground state that ends when stopSelf stops the service.
        try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NotificationHelper.CALL_NOTIFICATION_ID)
        } catch (_: Exception) {
        }
        if (sendEnd) {
            // The end request runs in its own coroutine, so stopSelf is called without waiting for
            // it, and any error it throws is swallowed.
            scope.launch {
                try {
                    Push2OneShot.end(this@CallForegroundService, callId)
                } catch (_: Exception) {
                }
            }
        }
        stopSelf()
    }

    /**
     * После headless accept — поднимаем ongoing-call CallStyle notification.
     * Кнопка завершения ведёт на ACTION_END_HEADLESS этого сервиса.
     */
    private fun showOngoingCallNotification(callId: String, callerName: String) {
        val nm = getSystemService(NotificationManager::class.java)!!
        // Снимаем incoming notif перед заменой на ongoing.
        runCatching { nm.cancel(NotificationHelper.CALL_NOTIFICATION_ID) }

        // This intent targets this service with the end action and no remote_terminated extra, so
        // tapping the button makes onStartCommand send end to the server.
        val endIntent = Intent(this, CallForegroundService::class.java).apply {
            action = ACTION_END_HEADLESS
            putExtra("call_id", callId)
        }
        // From API 31 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; both PendingIntents below share these flags.
        val endFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_IMMUTABLE else 0)
        // The request code hashes a prefix plus callId, so a call's end and open intents are keyed
        // apart, and FLAG_UPDATE_CURRENT refreshes extras if the same call is shown again.
        val endPi = PendingIntent.getService(
            this, ("end_" + callId).hashCode(), endIntent, endFlags
        )
        // Тап по телу notification открывает ActiveCallActivity.
        val activityIntent = ActiveCallActivity.newIntent(this, callId, callerName)
        val activityPi = PendingIntent.getActivity(
            this, ("open_call_" + callId).hashCode(), activityIntent, endFlags
        )
        val caller = Person.Builder().setName(callerName).build()
        val builder = NotificationCompat.Builder(this, "call_channel")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("Василиса")
            .setContentText("Звонок: $callerName")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(
                NotificationCompat.CallStyle.forOngoingCall(caller, endPi)
            )
        if (activityPi != null) builder.setContentIntent(activityPi)
        // Тот же id (2), что у foreground-notification сервиса.
        try {
            // Posting with id 2 replaces the content of the foreground notification from
            // ensureRunning instead of adding a second one.
            nm.notify(2, builder.build())
        } catch (e: Exception) {
            DebugLog.add(TAG, "showOngoingCallNotification failed: ${e.message}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Освобождаем wake lock'и и отменяем headlessJob.
        try {
            // isHeld is false once the one-hour timeout has expired, and release is skipped then.
            wakeLock?.let { lock ->
                if (lock.isHeld) {
                    lock.release()
                    DebugLog.add(TAG, "wake lock released on service destroy")
                }
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "wake lock release failed: ${e.message}")
        }
        // The field is cleared even if release threw.
        wakeLock = null
        try {
            proximityWakeLock?.let { lock ->
                if (lock.isHeld) {
                    lock.release()
                    DebugLog.add(TAG, "proximity wake lock released on service destroy")
                }
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "proximity wake lock release failed: ${e.message}")
        }
        proximityWakeLock = null
        // Cancelling the accept job makes it rethrow CancellationException, so abortHeadless is
        // not called for it.
        try { headlessJob?.cancel() } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        const val ACTION_ACCEPT_HEADLESS = "ru.calneria.app.action.ACCEPT_HEADLESS"
        const val ACTION_END_HEADLESS = "ru.calneria.app.action.END_HEADLESS"
        private const val TAG = "CallFgService"

        /**
         * startForegroundService requires the service to call startForeground promptly; this
         * intent has no action, so the default branch runs ensureRunning, which does that.
         */
        fun start(context: Context, callerName: String) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                putExtra("caller_name", callerName)
            }
            context.startForegroundService(intent)
        }

        /**
         * stopService stops the service whatever start ids are pending, which leads to onDestroy
         * releasing the wake locks and cancelling the accept job.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}
