/*
 * Creates the app's Android notification channels and posts its foreground-service, incoming-call
 * and new-message notifications. createNotificationChannel must run before any notification is
 * posted. It creates the channels and saves the IDs of the active messages and calls channels in
 * shared preferences, where currentMessagesChannelId reads them back. The messages channel ID
 * comes from the chosen sound URI, so a new sound gives a new channel and the old one is deleted.
 * Call notifications reuse one fixed ID, while message notifications each take a new ID from a
 * counter shared by all instances.
 */
package ru.calneria.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationHelper(private val context: Context) {

    /**
     * Derives a channel ID from the sound URI, using "default" when it is null; the same URI
     * always gives the same ID. The hash is written in hex and cut to 8 characters, so a hash of
     * 255 gives "calneria_messages_ff". A negative hash keeps its "-" sign inside those 8
     * characters.
     */
    private fun channelIdFor(base: String, uri: String?): String {
        val suffix = (uri ?: "default").hashCode().toString(16)
        return "${base}_${suffix.take(8)}"
    }

    fun createNotificationChannel() {
        // The !! throws if the system returns no NotificationManager.
        val nm = context.getSystemService(NotificationManager::class.java)!!

        // Миграция: удаляем старые каналы сообщений
        try { nm.deleteNotificationChannel("calneria_messages") } catch (_: Exception) {}
        // These fixed IDs can no longer clash with current channels, because every messages ID
        // made by channelIdFor has a "_" suffix. Failures while deleting are ignored, so a missing
        // channel does not stop setup.
        try { nm.deleteNotificationChannel("calneria_messages_v2") } catch (_: Exception) {}

        // Достаём текущие настройки пользователя
        val settings = ru.calneria.app.ui.settings.NotificationSettings.load(context)
        // With no saved URI the system default notification sound is used. That default can itself
        // be null, which is why setSound is guarded below.
        val soundUri = settings.notificationSoundUri
            ?.let { android.net.Uri.parse(it) }
            ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION
            )
        val audioAttrs = android.media.AudioAttributes.Builder()
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Каналы на Android immutable — звук нельзя поменять у уже созданного
        // канала. Приходится создавать новый с уникальным ID на каждое сочетание
        // настроек и помнить ID текущего активного.
        val msgChannelId = channelIdFor(CHANNEL_MESSAGES_BASE, settings.notificationSoundUri)
        // Mode 0 is MODE_PRIVATE. This file holds the channel IDs currently in use, so later calls
        // post to the same channel.
        val prefs = context.getSharedPreferences(PREFS_APPLIED, 0)
        // This is null on the first run, and then nothing is deleted.
        val prevMsgChannelId = prefs.getString(KEY_CURRENT_MESSAGES_CHANNEL, null)

        // Удаляем предыдущий канал если он отличается (чтобы не плодить мусор)
        if (prevMsgChannelId != null && prevMsgChannelId != msgChannelId) {
            // The channel is deleted only when the settings produced a different ID, so calling
            // this again with unchanged settings keeps the user's channel.
            try { nm.deleteNotificationChannel(prevMsgChannelId) } catch (_: Exception) {}
        }

        val msgChannel = NotificationChannel(
            msgChannelId, "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о новых сообщениях"
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
            if (soundUri != null) setSound(soundUri, audioAttrs)
        }
        nm.createNotificationChannel(msgChannel)
        // apply() writes to disk in the background, but getString sees the new value at once, so
        // currentMessagesChannelId picks it up right away.
        prefs.edit().putString(KEY_CURRENT_MESSAGES_CHANNEL, msgChannelId).apply()

        // Канал звонков — без звука, с вибрацией
        val callsChannelId = CHANNEL_CALLS_SILENT
        val prevCallsChannelId = prefs.getString(KEY_CURRENT_CALLS_CHANNEL, null)
        // The calls ID is a constant, so this deletion happens only when a different ID was saved
        // earlier.
        if (prevCallsChannelId != null && prevCallsChannelId != callsChannelId) {
            try { nm.deleteNotificationChannel(prevCallsChannelId) } catch (_: Exception) {}
        }
        // Удаляем старый базовый канал звонков
        try { nm.deleteNotificationChannel(CHANNEL_CALLS_BASE) } catch (_: Exception) {}

        val callsChannel = NotificationChannel(
            callsChannelId, "Звонки",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о входящих звонках"
            enableVibration(true)
            // Call notifications are fully visible on the lock screen so the caller can be seen
            // without unlocking.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            // Звук отключён
            setSound(null, null)
        }
        nm.createNotificationChannel(callsChannel)
        prefs.edit().putString(KEY_CURRENT_CALLS_CHANNEL, callsChannelId).apply()

        // Миграция: удаляем старый фоновый канал v1
        try { nm.deleteNotificationChannel(CHANNEL_SERVICE_LEGACY) } catch (_: Exception) {}

        // Фоновый канал v2: IMPORTANCE_MIN — без звука, без вибрации
        val serviceChannel = NotificationChannel(
            CHANNEL_SERVICE, "Фоновая синхронизация",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Постоянное соединение с сервером"
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
            setShowBadge(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_SECRET
        }
        // IMPORTANCE_MIN together with VISIBILITY_SECRET keeps the persistent service notification
        // quiet and off the lock screen.
        nm.createNotificationChannel(serviceChannel)
    }

    // Текущие активные ID каналов
    private fun currentMessagesChannelId(): String {
        val prefs = context.getSharedPreferences(PREFS_APPLIED, 0)
        // Falls back to the ID that channelIdFor makes for a null URI when
        // createNotificationChannel has never saved one.
        return prefs.getString(KEY_CURRENT_MESSAGES_CHANNEL, null)
            ?: channelIdFor(CHANNEL_MESSAGES_BASE, null)
    }

    private fun currentCallsChannelId(): String = CHANNEL_CALLS_SILENT

    /**
     * Only builds the notification and does not post it. It relies on CHANNEL_SERVICE having been
     * created by createNotificationChannel.
     */
    fun buildForegroundNotification(): Notification {
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setContentTitle("Василиса")
            .setContentText("Связь активна")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            // Скрываем на экране блокировки
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setGroup("calneria_bg")
            .build()
    }

    fun showCallNotification(callId: String, callerName: String) {
        // From Android 12 (API 31) a PendingIntent must state whether it is mutable, so
        // FLAG_IMMUTABLE is added there.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // PendingIntent открытия Activity входящего звонка
        val openIntent = ru.calneria.app.ui.calls.IncomingCallActivity
            .newIntent(context, callId, callerName)
        // The request code comes from callId. With FLAG_UPDATE_CURRENT, a second PendingIntent for
        // the same call replaces the extras instead of adding a new one.
        val openPending = PendingIntent.getActivity(
            context, callId.hashCode(), openIntent, flags
        )

        // PendingIntent для "Принять" — открываем MainActivity с данными звонка,
        // класс берём через reflection
        val acceptActivityIntent = try {
            // If MainActivity cannot be loaded, "accept" opens IncomingCallActivity instead. The
            // "answer_" request code keeps it apart from openPending even when the two intents are
            // the same.
            val cls = Class.forName("ru.calneria.app.MainActivity")
            Intent(context, cls).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("accept_call_id", callId)
                putExtra("accept_caller_name", callerName)
            }
        } catch (_: Exception) {
            ru.calneria.app.ui.calls.IncomingCallActivity.newIntent(context, callId, callerName)
        }
        val answerPending = PendingIntent.getActivity(
            context, ("answer_$callId").hashCode(), acceptActivityIntent, flags
        )

        // Отклонить — через BroadcastReceiver
        val declineIntent = Intent(context, ru.calneria.app.ui.calls.CallActionReceiver::class.java).apply {
            action = "ru.calneria.app.CALL_DECLINE"
            putExtra("call_id", callId)
        }
        // Decline goes to a broadcast receiver with call_id, so declining does not open any
        // activity.
        val declinePending = PendingIntent.getBroadcast(
            context, ("decline_$callId").hashCode(), declineIntent, flags
        )

        // CallStyle.forIncomingCall needs a Person; only the caller's name is set.
        val person = androidx.core.app.Person.Builder()
            .setName(callerName).build()
        val notification = NotificationCompat.Builder(context, currentCallsChannelId())
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(openPending, true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                person, declinePending, answerPending
            ))
            .build()

        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Every call uses CALL_NOTIFICATION_ID, so a new call replaces the shown one and
        // cancelCallNotification removes whichever call is showing.
        manager.notify(CALL_NOTIFICATION_ID, notification)
    }

    fun cancelCallNotification() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.cancel(CALL_NOTIFICATION_ID)
    }

    fun showMessageNotification(
        chatName: String,
        senderName: String,
        text: String,
        chatId: String = "",
        chatType: String = "direct"
    ) {
        // Собираем Intent для открытия конкретного чата
        // Находим MainActivity через полное имя
        val mainClass: Class<*>? = try {
            // If the class is missing, intent stays null and the message notification has no tap
            // action.
            Class.forName("ru.calneria.app.MainActivity")
        } catch (_: Exception) { null }

        val intent = mainClass?.let { cls ->
            Intent(context, cls).apply {
                // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity and
                // passes it the new intent instead of stacking another copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Without a chatId, no chat extras are added and tapping just opens the app.
                if (chatId.isNotEmpty()) {
                    putExtra("open_chat_id", chatId)
                    putExtra("open_chat_name", chatName)
                    putExtra("open_chat_type", chatType)
                }
            }
        }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = intent?.let {
            // The request code comes from chatId, so notifications for one chat share a
            // PendingIntent and FLAG_UPDATE_CURRENT keeps its extras up to date.
            PendingIntent.getActivity(context, chatId.hashCode(), it, flags)
        }

        // Если в тексте есть маркеры опроса — вырезаем их все
        // и показываем "📊 Опрос · <остаток>"
        val cleanText: String = pollPreviewText(text)

        // Пустой текст — показываем "Вложение" вместо пустого тела уведомления.
        val displayText = if (cleanText.isBlank()) "Вложение" else cleanText

        // For example, sender "S" with text "hi" gives "S: hi", and an empty sender shows only the
        // text.
        val bodyText = if (senderName.isNotEmpty()) "$senderName: $displayText" else displayText

        val notification = NotificationCompat.Builder(context, currentMessagesChannelId())
            .setContentTitle(chatName)
            .setContentText(bodyText)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(bodyText)
                .setBigContentTitle(chatName))
            .apply { if (pendingIntent != null) setContentIntent(pendingIntent) }
            .build()

        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The counter starts at 100 and goes up by one per message, so message notifications stack
        // instead of replacing each other. Because it starts above CALL_NOTIFICATION_ID, messages
        // do not reuse the call slot.
        manager.notify(notificationId.getAndIncrement(), notification)
    }

    companion object {
        const val CHANNEL_CALLS_SILENT = "calneria_calls_silent_v3"
        const val CHANNEL_CALLS_BASE = "calneria_calls"

        // Сообщения: "calneria_messages" — base,
        // полный ID = base + "_" + hex(hashCode(soundUri)), не более 8 символов
        const val CHANNEL_MESSAGES_BASE = "calneria_messages"
        private const val CHANNEL_MESSAGES_LEGACY_V1 = "calneria_messages"
        private const val CHANNEL_MESSAGES_LEGACY_V2 = "calneria_messages_v2"

        // Фоновый канал — v2 используется всегда
        const val CHANNEL_SERVICE = "calneria_service_v2"
        private const val CHANNEL_SERVICE_LEGACY = "calneria_service"

        /**
         * Name of the preferences file that holds the IDs of the active channels.
         */
        private const val PREFS_APPLIED = "calneria_notification_channels"
        private const val KEY_CURRENT_MESSAGES_CHANNEL = "current_messages_channel_id"
        private const val KEY_CURRENT_CALLS_CHANNEL = "current_calls_channel_id"

        const val CALL_NOTIFICATION_ID = 50
        /**
         * The counter lives in the companion object, so every NotificationHelper instance draws
         * from it, and it resets when the process restarts.
         */
        private val notificationId = java.util.concurrent.atomic.AtomicInteger(100)
    }
}

/** Текст сообщения для превью (уведомление, строка списка чатов): маркеры опросов → "📊 Опрос · <остаток>". */
fun pollPreviewText(text: String): String = if (text.contains("[poll:")) {
    // Text without "[poll:" is returned unchanged.
    var stripped = text
    while (true) {
        val o = stripped.indexOf("[poll:")
        if (o < 0) break
        // Each marker is cut from "[poll:" to the first "]" after it. If a marker has no closing
        // "]", the loop stops and that marker stays in the text.
        val c = stripped.indexOf(']', o)
        if (c < 0) break
        stripped = stripped.removeRange(o, c + 1)
    }
    val withoutMarker = stripped.trim()
    // For example, "[poll:a] Lunch?" becomes "📊 Опрос · Lunch?", and a text that is only
    // "[poll:a]" becomes "📊 Опрос".
    if (withoutMarker.isEmpty()) "📊 Опрос" else "📊 Опрос · $withoutMarker"
} else text
