package ru.calneria.app.testing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.rules.ExternalResource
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
import ru.calneria.app.data.PermissionsCache
import ru.calneria.app.data.TopicEvent
import ru.calneria.app.data.TopicEventBus
import ru.calneria.app.transport.TransportManager

/**
 * service/PollingService routes the server's events into the data buses, but it doesn't compile
 * yet (another issue); until it does, this passes the events the admin-area tests check into the
 * buses the way its handlers do.
 */
class AdminEventRelay : ExternalResource() {
    private lateinit var scope: CoroutineScope

    override fun before() {
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope.launch { TransportManager.transport.events.collect { route(it.method, it.payload) } }
    }

    override fun after() = scope.cancel()

    private fun route(method: String, p: JsonObject) {
        fun s(key: String) = p[key]?.jsonPrimitive?.contentOrNull ?: ""
        val chatId = s("chat_id")
        when (method) {
            "user_banned" -> { PermissionsCache.invalidate(chatId, s("user_id")); ChatAdminEventBus.emit(AdminChatEvent.UserBanned(chatId, s("user_id"), p)) }
            "user_muted" -> { PermissionsCache.invalidate(chatId, s("user_id")); ChatAdminEventBus.emit(AdminChatEvent.UserMuted(chatId, s("user_id"), p)) }
            "admin_log_entry" -> ChatAdminEventBus.emit(AdminChatEvent.AdminLogEntryAdded(chatId, p))
            "role_created" -> { PermissionsCache.invalidateAll(); ChatAdminEventBus.emit(AdminChatEvent.RoleCreated(chatId, s("role_id"), p)) }
            "topic_created" -> TopicEventBus.emit(TopicEvent.TopicCreated(chatId, s("topic_id"), p))
            "invite_link_used" -> InviteEventBus.emit(InviteLinkEvent.Used(chatId, s("link_id"), s("user_id")))
            "join_request_received" -> JoinRequestEventBus.emit(JoinRequestEvent.Received(chatId, s("request_id"), s("user_id"), p["message"]?.jsonPrimitive?.contentOrNull))
            "chat_settings_changed" -> ChatSettingsEventBus.emit(ChatSettingsChangedEvent(chatId, p["fields"] as JsonObject, p))
            "broadcast_subscribed" -> BroadcastEventBus.emit(
                BroadcastEvent.Subscribed(s("subscription_id"), s("source_chat_id"), s("source_topic_id"), s("destination_chat_id"), s("destination_topic_id"), p),
            )
        }
    }
}
