/*
 * Keeps a long-lived background service consuming the transport's event stream and turning each
 * frame into a notification or a typed bus event. onCreate creates the notification channels and
 * takes a timed partial wake lock, which a separate job renews. The first onStartCommand launches
 * two loops on serviceScope: one collects frames and passes each to handleEvent, the other sends
 * keepalive pings. handleEvent dispatches on the frame's method to per-domain handlers. The
 * running flag is shared by both loops, and activeIncomingCallId is shared by the call handlers;
 * onDestroy clears running, then cancels everything and releases the lock.
 */
package ru.calneria.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.data.AdminChatEvent
import ru.calneria.app.data.BroadcastEvent
import ru.calneria.app.data.BroadcastEventBus
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.ChatSettingsChangedEvent
import ru.calneria.app.data.ChatSettingsEventBus
import ru.calneria.app.data.InviteEventBus
import ru.calneria.app.data.InviteLinkEvent
import ru.calneria.app.data.JoinRequestEvent
import ru.calneria.app.data.JoinRequestEventBus
import ru.calneria.app.data.PairedEvent
import ru.calneria.app.data.PairedEventBus
import ru.calneria.app.data.PermissionsCache
import ru.calneria.app.data.TopicEvent
import ru.calneria.app.data.TopicEventBus
import ru.calneria.app.transport.Frame
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.calls.CallRouter
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.util.DebugLog

/**
 * A started, never bound, service: the event listener, keepalive ping and wake lock start in
 * onCreate or onStartCommand and all end in onDestroy.
 */
class PollingService : Service() {
    /**
     * Scope for the event-collection and ping loops. SupervisorJob keeps a failure in one loop
     * from cancelling the other, and onDestroy cancels the whole scope at once.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var notificationHelper: NotificationHelper
    /**
     * Set true by the first onStartCommand so later starts do not launch duplicate loops; both
     * loops check it and exit once onDestroy clears it.
     */
    private var running = false
    /**
     * Partial wake lock created in onCreate and re-acquired by the refresher; null until
     * acquireWakeLock runs.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wakeLockRefreshJob: Job? = null
    /**
     * Separate scope for the wake-lock refresher, so onDestroy can stop the refresher on its own
     * before releasing the lock.
     */
    private val wakeLockRefreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Channels are created here, before onStartCommand launches the listener, so any handler that
     * posts a notification finds them already in place.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: initializing NotificationHelper and creating channels")
        notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()
        acquireWakeLock()
        Log.d(TAG, "onCreate: notification channels created, wakeLock acquired")
    }

    /**
     * Only the first call on an instance launches the loops; later calls just log. START_STICKY
     * lets the system recreate the service after killing it, and the new instance starts its loops
     * again because running begins false.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand: running=$running, intent=$intent")
        if (!running) {
            running = true
            Log.d(TAG, "onStartCommand: started as regular service (no notif)")

            // Listen for events and re-collect after the stream ends
            serviceScope.launch {
                // Outer loop that subscribes again once a collection finishes. If collect returns
                // normally, it resubscribes at once; the 5-second pause applies only when collect
                // threw while the transport reports itself disconnected.
                while (running) {
                    try {
                        DebugLog.add("SVC", "event listener started, collecting events")
                        // collect suspends for as long as the flow keeps emitting, and frames are
                        // handled one after another on this coroutine, so two handlers never run
                        // at the same time.
                        TransportManager.transport.events.collect { event ->
                            try {
                                DebugLog.add("SVC", "event: ${event.method}")
                                // The inner try keeps one bad frame from ending the collection,
                                // for example a payload field of the wrong JSON kind. The error is
                                // logged with the method name and the next frame is processed.
                                handleEvent(event)
                            } catch (e: Exception) {
                                DebugLog.add("SVC", "event error '${event.method}': ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        DebugLog.add("SVC", "event stream ended: ${e.message}")
                        // Wait before retry to prevent rapid loop
                        if (running && !TransportManager.isConnected()) {
                            DebugLog.add("SVC", "disconnected, waiting for auto-reconnect...")
                            // Waits for the transport to reconnect on its own instead of
                            // resubscribing in a tight loop against a dead connection.
                            delay(5000)
                        }
                    }
                    // After onDestroy sets running to false, this exits even when the stream ended
                    // through cancellation and the catch above swallowed it.
                    if (!running) break
                }
            }

            // Keepalive: периодический ping каждые 30с
            serviceScope.launch {
                // Keepalive loop. It sleeps first, so the first ping goes out 30 s after start and
                // each later one 30 s after the previous attempt finishes.
                while (running) {
                    delay(PING_INTERVAL_MS)
                    if (TransportManager.isConnected()) {
                        try {
                            // Pings are sent only while connected. A failure is logged and does
                            // not stop the loop.
                            TransportManager.api.ping()
                        } catch (e: Exception) {
                            DebugLog.add("SVC", "ping failed: ${e.message}")
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "onStartCommand: already running, ignoring")
        }
        return START_STICKY
    }

    /**
     * The lock has a timeout, so it lapses by itself after 10 minutes if it is never renewed. The
     * refresher scheduled next renews it before that happens.
     */
    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calneria::TcpWakeLock").apply {
            acquire(WAKELOCK_TIMEOUT_MS) // 10 минут
        }
        scheduleWakeLockRefresh()
    }

    /**
     * Renews the wake lock forever until cancelled. Trace: acquired at minute 0 with expiry at 10;
     * the first refresh at 8 moves expiry to 18, the next at 16 to 26. Each refresh lands 2
     * minutes before expiry, so the lock does not lapse while the job runs.
     */
    private fun scheduleWakeLockRefresh() {
        // Cancelling any earlier job first keeps at most one refresher alive if this is called
        // again.
        wakeLockRefreshJob?.cancel()
        wakeLockRefreshJob = wakeLockRefreshScope.launch {
            delay(WAKELOCK_REFRESH_INTERVAL_MS) // 8 минут (до истечения 10 мин)
            while (true) {
                wakeLock?.let {
                    try {
                        // Release, then acquire, so the new acquire starts a fresh 10-minute
                        // timeout on a single hold. A failure is only logged, and the loop tries
                        // again after the next interval.
                        if (it.isHeld) it.release()
                        it.acquire(WAKELOCK_TIMEOUT_MS)
                    } catch (e: Exception) {
                        Log.w(TAG, "wakelock refresh failed: ${e.message}")
                    }
                }
                delay(WAKELOCK_REFRESH_INTERVAL_MS)
            }
        }
    }

    /**
     * Binding is not supported; the service runs only when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: stopping event listener")
        // running is cleared before the scopes are cancelled, so any loop iteration still in
        // progress sees it and exits.
        running = false
        serviceScope.cancel()
        // The refresher is stopped before the release below; otherwise it could acquire the lock
        // again after it was freed.
        wakeLockRefreshJob?.cancel()
        wakeLockRefreshScope.cancel()
        // isHeld guards the release because the timeout may already have freed the lock, and
        // releasing an unheld wake lock throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        Log.i(TAG, "Event listener stopped")
        super.onDestroy()
    }

    /**
     * Возвращает множество ID заглушенных чатов.
     * Хранится в SharedPreferences под ключом "muted_ids".
     */
    private fun getMutedChatIds(): Set<String> {
        // Read again for every new_message, so a change written to this preference takes effect on
        // the next message without restarting the service.
        val prefs = getSharedPreferences("calneria_muted_chats", Context.MODE_PRIVATE)
        // With nothing stored, the result is an empty set, so by default no chat is muted.
        return prefs.getStringSet("muted_ids", emptySet()) ?: emptySet()
    }

    /**
     * Id of the incoming call currently being shown. handleIncomingCall sets it to suppress
     * repeated incoming_call frames for the same id, and handleCallEnded clears it. Only the
     * event-collection coroutine reads or writes it.
     */
    private var activeIncomingCallId: String? = null

    /**
     * Routes one frame by its method string. The message and call handlers post notifications; the
     * rest turn the payload into typed events on per-domain buses. Exceptions from any handler
     * propagate back to the per-frame catch in the listener.
     */
    private fun handleEvent(event: Frame) {
        when (event.method) {
            // ── Messages, presence — only logged (not routed to buses) ─────────
            "messages_read", "typing", "draft_update",
            "user_online", "user_offline",
            "participant_updated" -> {
                // These methods only get a debug log; nothing is emitted and nothing is shown.
                Log.d(TAG, "event=${event.method}")
            }

            // ── Messages — push notifications ─────────────────────────────────
            "new_message" -> handleNewMessage(event)

            // ── Calls ──────────────────────────────────────────────────────────
            "incoming_call" -> handleIncomingCall(event)
            "call_rejected", "call_ended", "call_status_changed" -> handleCallEnded(event)

            // ── Paired Chats ───────────────────────────────────────────────────
            "paired_attached", "paired_deleted",
            "paired_frozen", "paired_unfrozen",
            "paired_visibility_changed" -> handlePairedEvent(event)

            // ── Invite Links ───────────────────────────────────────────────────
            "invite_link_created", "invite_link_used", "invite_link_revoked" -> handleInviteEvent(event)

            // ── Join Requests ──────────────────────────────────────────────────
            "join_request_received", "join_request_decided",
            "join_request_auto_rejected" -> handleJoinRequestEvent(event)

            // ── Chat Settings ──────────────────────────────────────────────────
            "chat_settings_changed" -> handleChatSettingsChangedEvent(event)

            // ── Admin (roles, permissions, bans, moderation, admin log) ────────
            "role_updated", "role_created", "role_deleted",
            "participant_roles_changed",
            "user_banned", "user_unbanned", "user_kicked",
            "user_muted", "user_unmuted",
            "admin_log_entry" -> handleAdminEvent(event)

            // ── Topics (CRUD, pin/unpin, state, visibility, counters) ───────────
            "topic_created", "topic_updated", "topic_state_changed",
            "topic_hidden_for_user", "topic_unhidable_flag_changed",
            "hidden_topic_counter_updated", "topic_pinned",
            "topic_unpinned", "topic_pin_reordered" -> handleTopicEvent(event)

            // ── Broadcasts (channels) ──────────────────────────────────────────
            "broadcast_post_published", "broadcast_subscribed",
            "broadcast_unsubscribed" -> handleBroadcastEvent(event)

            else -> Log.d(TAG, "Unhandled event method=${event.method}")
        }
    }

    // ── new_message ───────────────────────────────────────────────────────────

    private fun handleNewMessage(event: Frame) {
        val payload = event.payload
        val chatId  = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""

        // Muted chats are filtered before any other parsing, so they get no notification at all,
        // not even the fallback one below.
        if (getMutedChatIds().contains(chatId)) {
            Log.d(TAG, "handleNewMessage: skipping muted chat (chatId masked)")
            return
        }

        // Server sends: { chat_id, chat_type, message: { ... } }
        val messageObj = payload["message"]?.jsonObject
        // With no message object, a generic notification is still posted so the arrival is not
        // silent. If message holds a non-object value, jsonObject throws instead, and the
        // listener's catch logs it.
        if (messageObj == null) {
            Log.w(TAG, "handleNewMessage: missing 'message' object in payload")
            val chatTypeFallback = payload["chat_type"]?.jsonPrimitive?.contentOrNull ?: "direct"
            notificationHelper.showMessageNotification(
                chatName = "Василиса",
                senderName = "",
                text = "Новое сообщение в Василисе",
                chatId = chatId,
                chatType = chatTypeFallback
            )
            return
        }

        // A system message is skipped if either is_system is true or message_type equals system;
        // such messages never produce a notification.
        val isSystem = messageObj["is_system"]?.jsonPrimitive?.booleanOrNull ?: false
        val msgType  = messageObj["message_type"]?.jsonPrimitive?.contentOrNull
        if (isSystem || msgType == "system") {
            Log.d(TAG, "handleNewMessage: skipping notification for system message")
            return
        }

        val senderName = messageObj["sender_name"]?.jsonPrimitive?.contentOrNull ?: ""
        val text       = messageObj["text"]?.jsonPrimitive?.contentOrNull        ?: ""
        val chatType   = payload["chat_type"]?.jsonPrimitive?.contentOrNull      ?: "direct"
        // chat_name может приходить в message или payload — пробуем оба варианта
        val chatName   = messageObj["chat_name"]?.jsonPrimitive?.contentOrNull
            ?: payload["chat_name"]?.jsonPrimitive?.contentOrNull
            ?: "Сообщение"

        // An empty sender name is replaced by a fixed label, so the senderName passed on is never
        // empty.
        val notifSenderName = senderName.ifEmpty { "Новое сообщение" }
        // Long texts are cut to their first 100 characters: a 250-character message passes
        // characters 1–100, while a 40-character one passes unchanged.
        val notifText       = text.take(100)

        Log.d(TAG, "handleNewMessage: showing notification (chatId masked, chat_type=$chatType)")
        notificationHelper.showMessageNotification(
            chatName   = chatName,
            senderName = notifSenderName,
            text       = notifText,
            chatId     = chatId,
            chatType   = chatType
        )
    }

    /**
     * Turns an incoming_call frame into call routing plus a call notification, at most once per
     * call id while that call is active.
     */
    private fun handleIncomingCall(event: Frame) {
        val payload = event.payload
        // A frame without call_id is dropped without a log, since neither deduplication nor the
        // notification can work without an id.
        val callId = payload["call_id"]?.jsonPrimitive?.contentOrNull ?: return
        val callerName = payload["caller_name"]?.jsonPrimitive?.contentOrNull ?: "Входящий звонок"
        val isVideo = payload["is_video"]?.jsonPrimitive?.booleanOrNull ?: false

        // The shared shouldShow check runs before the local id check, so a call already handled on
        // another path is ignored even if this service has not seen it yet. It only looks: the
        // activity opened by the notification below records the call itself.
        if (!IncomingCallActivity.shouldShow(callId, record = false)) {
            DebugLog.add("PollingService", "incoming_call dedup (push2 уже отработал)")
            return
        }

        // Local dedup: a second incoming_call with the same id is ignored until handleCallEnded
        // clears activeIncomingCallId. Example: frames for A, A, then call_ended for A, then A
        // again: the first and last are acted on.
        if (callId != activeIncomingCallId) {
            activeIncomingCallId = callId
            DebugLog.add("PollingService", "incoming call (call_id=${callId.take(8)}…, video=$isVideo)")
            // Route into the call router first…
            CallRouter.onIncomingCall(callId, callerName, isVideo)
            // …then show the call notification.
            try {
                // If posting throws, only the exception's class name is logged before the
                // fallback.
                notificationHelper.showCallNotification(callId, callerName)
            } catch (e: Exception) {
                DebugLog.add("PollingService", "showCallNotification failed: ${e.javaClass.simpleName}")
                // Fallback: try to start the incoming call activity directly.
                try {
                    // A failure here is swallowed, leaving only the routing done above.
                    startActivity(IncomingCallActivity.newIntent(this, callId, callerName))
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Собирает admin-события из push-канала.
     * Эмитит типизированные AdminChatEvent в ChatAdminEventBus.
     *
     * Также инвалидирует соответствующие entries в PermissionsCache при изменениях ролей/банов.
     */
    private fun handleAdminEvent(event: Frame) {
        // Two steps in a fixed order: stale permission entries are dropped first, then the typed
        // event is emitted. A subscriber that looks up permissions on receiving the event
        // therefore does not find the old cached entry.
        val payload = event.payload
        val chatId = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        // Without a chat, neither the cache nor the bus is touched.
        if (chatId.isBlank()) {
            Log.w(TAG, "admin event without chat_id: ${event.method}")
            return
        }

        // "user_id" first, "target_user_id" as fallback.
        val userId = payload["user_id"]?.jsonPrimitive?.contentOrNull
            ?: payload["target_user_id"]?.jsonPrimitive?.contentOrNull
            ?: ""
        // role_id is read for every method but used only by the three role events.
        val roleId = payload["role_id"]?.jsonPrimitive?.contentOrNull ?: ""

        // Инвалидация permissions cache (ответ на события, меняющие права)
        when (event.method) {
            "role_updated", "role_created", "role_deleted" -> {
                // A role change can affect every member holding that role, so the whole cache is
                // cleared rather than single entries.
                PermissionsCache.invalidateAll()
            }
            "participant_roles_changed", "user_banned", "user_unbanned", "user_kicked",
            "user_muted", "user_unmuted" -> {
                // Per-user changes drop only that member's entry in this chat, and only when a
                // user id was found. Example: user_banned with target_user_id u1 and no user_id
                // invalidates (chatId, u1). admin_log_entry changes no permissions and skips this
                // step.
                if (userId.isNotBlank()) PermissionsCache.invalidate(chatId, userId)
            }
        }

        // Эмит типизированного события
        val typedEvent: AdminChatEvent? = when (event.method) {
            "participant_roles_changed" -> AdminChatEvent.ParticipantRolesChanged(chatId, userId, payload)
            "user_banned"               -> AdminChatEvent.UserBanned(chatId, userId, payload)
            "user_unbanned"             -> AdminChatEvent.UserUnbanned(chatId, userId)
            "user_kicked"               -> AdminChatEvent.UserKicked(chatId, userId)
            "user_muted"                -> AdminChatEvent.UserMuted(chatId, userId, payload)
            "user_unmuted"              -> AdminChatEvent.UserUnmuted(chatId, userId)
            "role_updated"              -> AdminChatEvent.RoleUpdated(chatId, roleId, payload)
            "role_created"              -> AdminChatEvent.RoleCreated(chatId, roleId, payload)
            "role_deleted"              -> AdminChatEvent.RoleDeleted(chatId, roleId)
            "admin_log_entry"           -> AdminChatEvent.AdminLogEntryAdded(chatId, payload)
            else -> null
        }
        // Events are emitted even when userId or roleId is empty. Methods outside the list yield
        // null and emit nothing, and the debug log below is written either way.
        typedEvent?.let { ChatAdminEventBus.emit(it) }

        Log.d(TAG, "admin event=${event.method} chatId=$chatId user=$userId")
    }

    /**
     * Topic-события: маршрутизация в TopicEventBus.
     * CRUD / state / visibility / pinned / counters.
     */
    private fun handleTopicEvent(event: Frame) {
        val payload = event.payload
        val chatId = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        if (chatId.isBlank()) {
            Log.w(TAG, "topic event without chat_id: ${event.method}")
            return
        }

        // Every method except topic_pin_reordered addresses one topic, so a blank topic_id makes
        // them yield no event.
        val topicId = payload["topic_id"]?.jsonPrimitive?.contentOrNull ?: ""

        // Builds at most one typed event. topic_pin_reordered is chat-wide: it carries ordered_ids
        // as strings, JSON nulls in the array are dropped, and an absent array gives an empty
        // list.
        val typed: TopicEvent? = when (event.method) {
            "topic_created" -> if (topicId.isNotBlank()) TopicEvent.TopicCreated(chatId, topicId, payload) else null
            "topic_updated" -> if (topicId.isNotBlank()) TopicEvent.TopicUpdated(chatId, topicId, payload) else null
            "topic_state_changed" -> {
                if (topicId.isNotBlank()) {
                    // Prefer `state`, fall back to `new_state`
                    val newState = payload["state"]?.jsonPrimitive?.contentOrNull
                        ?: payload["new_state"]?.jsonPrimitive?.contentOrNull
                        ?: ""
                    TopicEvent.TopicStateChanged(chatId, topicId, newState, payload)
                } else null
            }
            "topic_hidden_for_user" -> if (topicId.isNotBlank()) {
                TopicEvent.TopicHiddenForUser(chatId, topicId, payload["hidden"]?.jsonPrimitive?.booleanOrNull ?: false)
            } else null
            "topic_unhidable_flag_changed" -> if (topicId.isNotBlank()) {
                TopicEvent.TopicUnhidableFlagChanged(chatId, topicId, payload["unhidable"]?.jsonPrimitive?.booleanOrNull ?: false)
            } else null
            "hidden_topic_counter_updated" -> if (topicId.isNotBlank()) {
                // count accepts a JSON number or a numeric string: 7 and "7" both give 7, while an
                // absent or non-numeric value gives 0.
                TopicEvent.HiddenTopicCounterUpdated(chatId, topicId, payload["count"]?.jsonPrimitive?.longOrNull ?: payload["count"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L)
            } else null
            "topic_pinned" -> if (topicId.isNotBlank()) {
                // pin_order is parsed the same way but stays null, not 0, when absent or
                // unparseable.
                TopicEvent.TopicPinned(chatId, topicId, payload["pin_order"]?.jsonPrimitive?.intOrNull ?: payload["pin_order"]?.jsonPrimitive?.contentOrNull?.toIntOrNull())
            } else null
            "topic_unpinned" -> if (topicId.isNotBlank()) TopicEvent.TopicUnpinned(chatId, topicId) else null
            "topic_pin_reordered" -> TopicEvent.TopicPinReordered(chatId, payload["ordered_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList())
            else -> null
        }
        // Nothing is emitted for blank topic ids or unknown methods, but the log line still
        // records the frame.
        typed?.let { TopicEventBus.emit(it) }
        Log.d(TAG, "topic event=${event.method} chatId=$chatId topicId=$topicId")
    }

    /**
     * Звонок завершён / отклонён / сменил статус — сбрасываем активный звонок
     * и убираем уведомление о звонке.
     */
    private fun handleCallEnded(event: Frame) {
        // call_id may be absent; such a frame matches whatever call is active.
        val endedCallId = event.payload["call_id"]?.jsonPrimitive?.contentOrNull
        // The frame is ignored only when both ids are known and differ. Examples: active A, ended
        // B is ignored; active A, ended A or no id clears it; with no active call, the
        // notification is cancelled anyway.
        if (endedCallId != null && activeIncomingCallId != null && endedCallId != activeIncomingCallId) return
        Log.d(TAG, "handleCallEnded: dismissing call notification (method=${event.method})")
        // For the active call, the id is cleared whatever the method is, so the next
        // incoming_call, even for the same id, is shown again.
        activeIncomingCallId = null
        notificationHelper.cancelCallNotification()
    }

    private fun handlePairedEvent(event: Frame) {
        val payload = event.payload
        // No chat_id is required here. Each missing string field becomes empty and a missing
        // role_ids array becomes an empty list, so subscribers can receive events with empty ids.
        val typed: PairedEvent? = when (event.method) {
            "paired_attached" -> PairedEvent.Attached(
                mainChatId = payload["main_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                pairedChatId = payload["paired_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                name = payload["name"]?.jsonPrimitive?.contentOrNull ?: "",
                isPrivate = payload["is_private"]?.jsonPrimitive?.booleanOrNull ?: false,
                attachedBy = payload["attached_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "paired_deleted" -> PairedEvent.Deleted(
                pairedChatId = payload["paired_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                deletedBy = payload["deleted_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "paired_frozen" -> PairedEvent.Frozen(
                pairedChatId = payload["paired_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                frozenBy = payload["frozen_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "paired_unfrozen" -> PairedEvent.Unfrozen(
                pairedChatId = payload["paired_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                unfrozenBy = payload["unfrozen_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "paired_visibility_changed" -> PairedEvent.VisibilityChanged(
                pairedChatId = payload["paired_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                roleIds = payload["role_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                payload = payload,
            )
            else -> null
        }
        typed?.let { PairedEventBus.emit(it) }
        Log.d(TAG, "paired event=${event.method}")
    }

    private fun handleInviteEvent(event: Frame) {
        val payload = event.payload
        val chatId = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        // An event without chat_id is dropped before any parsing, as in the other chat-scoped
        // handlers.
        if (chatId.isBlank()) { Log.w(TAG, "invite event without chat_id: ${event.method}"); return }

        // All three variants carry chatId and linkId; absent string fields become empty.
        val typed: InviteLinkEvent? = when (event.method) {
            "invite_link_created" -> InviteLinkEvent.Created(
                chatId = chatId,
                linkId = payload["link_id"]?.jsonPrimitive?.contentOrNull ?: "",
                token = payload["token"]?.jsonPrimitive?.contentOrNull ?: "",
                createdBy = payload["created_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "invite_link_used" -> InviteLinkEvent.Used(
                chatId = chatId,
                linkId = payload["link_id"]?.jsonPrimitive?.contentOrNull ?: "",
                userId = payload["user_id"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "invite_link_revoked" -> InviteLinkEvent.Revoked(
                chatId = chatId,
                linkId = payload["link_id"]?.jsonPrimitive?.contentOrNull ?: "",
                revokedBy = payload["revoked_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            else -> null
        }
        typed?.let { InviteEventBus.emit(it) }
        Log.d(TAG, "invite event=${event.method} chatId=$chatId")
    }

    private fun handleJoinRequestEvent(event: Frame) {
        val payload = event.payload
        val chatId = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        if (chatId.isBlank()) { Log.w(TAG, "join_request event without chat_id: ${event.method}"); return }

        // message stays null when absent, unlike the other fields, which default to empty strings.
        val typed: JoinRequestEvent? = when (event.method) {
            "join_request_received" -> JoinRequestEvent.Received(
                chatId = chatId,
                requestId = payload["request_id"]?.jsonPrimitive?.contentOrNull ?: "",
                userId = payload["user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                message = payload["message"]?.jsonPrimitive?.contentOrNull,
            )
            "join_request_decided" -> JoinRequestEvent.Decided(
                chatId = chatId,
                requestId = payload["request_id"]?.jsonPrimitive?.contentOrNull ?: "",
                status = payload["status"]?.jsonPrimitive?.contentOrNull ?: "",
                decidedBy = payload["decided_by"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            "join_request_auto_rejected" -> JoinRequestEvent.AutoRejected(
                chatId = chatId,
                requestId = payload["request_id"]?.jsonPrimitive?.contentOrNull ?: "",
            )
            else -> null
        }
        typed?.let { JoinRequestEventBus.emit(it) }
        Log.d(TAG, "join_request event=${event.method} chatId=$chatId")
    }

    private fun handleChatSettingsChangedEvent(event: Frame) {
        val payload = event.payload
        val chatId = payload["chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        if (chatId.isBlank()) { Log.w(TAG, "chat_settings_changed without chat_id"); return }
        // The diff comes either as a `fields` object or as a single `field`+`value` pair;
        // both shapes are normalised to a fields map for the consumer.
        val fields: JsonObject = payload["fields"]?.jsonObject ?: run {
            // Example: field title with value X gives fields {title: X}. A field with no value
            // gives an empty object, and so does a payload with neither fields nor field.
            val singleField = payload["field"]?.jsonPrimitive?.contentOrNull
            if (singleField != null) {
                buildJsonObject { payload["value"]?.let { put(singleField, it) } }
            } else {
                JsonObject(emptyMap())
            }
        }
        // The event is emitted even when fields is empty, and the raw payload goes with it.
        ChatSettingsEventBus.emit(ChatSettingsChangedEvent(chatId = chatId, fields = fields, payload = payload))
        Log.d(TAG, "chat_settings_changed chatId=$chatId fields=${fields.keys}")
    }

    private fun handleBroadcastEvent(event: Frame) {
        val payload = event.payload
        // No id is required here; missing strings become empty and missing arrays empty lists.
        // subscriber_count_snapshot accepts a number or a numeric string and otherwise becomes 0.
        val typed: BroadcastEvent? = when (event.method) {
            "broadcast_post_published" -> BroadcastEvent.PostPublished(
                sourceMessageId = payload["source_message_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceChatId = payload["source_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceTopicId = payload["source_topic_id"]?.jsonPrimitive?.contentOrNull ?: "",
                deliveredToChats = payload["delivered_to_chats"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                subscriberCountSnapshot = payload["subscriber_count_snapshot"]?.jsonPrimitive?.intOrNull ?: payload["subscriber_count_snapshot"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0,
                payload = payload,
            )
            "broadcast_subscribed" -> BroadcastEvent.Subscribed(
                subscriptionId = payload["subscription_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceChatId = payload["source_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceTopicId = payload["source_topic_id"]?.jsonPrimitive?.contentOrNull ?: "",
                destinationChatId = payload["destination_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                destinationTopicId = payload["destination_topic_id"]?.jsonPrimitive?.contentOrNull ?: "",
                payload = payload,
            )
            "broadcast_unsubscribed" -> BroadcastEvent.Unsubscribed(
                subscriptionId = payload["subscription_id"]?.jsonPrimitive?.contentOrNull ?: "",
                destinationChatId = payload["destination_chat_id"]?.jsonPrimitive?.contentOrNull ?: "",
                payload = payload,
            )
            else -> null
        }
        // Unknown methods yield null and emit nothing; the log still records them.
        typed?.let { BroadcastEventBus.emit(it) }
        Log.d(TAG, "broadcast event=${event.method}")
    }

    companion object {
        private const val TAG = "PollingService"
        private const val FOREGROUND_ID = 1
        /**
         * 10 × 60 × 1000 = 600 000 ms: the timeout each wake-lock acquire uses.
         */
        private const val WAKELOCK_TIMEOUT_MS      = 10L * 60 * 1000L // 10 минут
        /**
         * 8 × 60 × 1000 = 480 000 ms. This must stay below WAKELOCK_TIMEOUT_MS, or the lock would
         * lapse between refreshes.
         */
        private const val WAKELOCK_REFRESH_INTERVAL_MS = 8L  * 60 * 1000L // 8 минут (до истечения)
        /**
         * Pause before each keepalive attempt.
         */
        private const val PING_INTERVAL_MS = 30_000L // 30 секунд
    }
}
