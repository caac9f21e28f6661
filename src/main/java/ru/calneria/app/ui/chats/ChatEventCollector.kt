/*
 * Turns transport frames into changes to one open chat's state, all of it held in a ChatViewModel.
 * emit compares each frame's method string with a fixed set of event names. Most handlers first
 * require the payload's chat_id to equal the chatId given at construction, then rewrite the
 * model's _messages flow with update and bump _recomposeSignal. A reconnect replaces the whole
 * list with a server fetch. Typing and presence frames feed _typingUsers and _peerPresence, and
 * draft frames are handed to the model's draft methods in new coroutines. The collector keeps no
 * state of its own.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MediaInfo
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.api.MessageMention
import ru.calneria.app.data.api.MessageReaction
import ru.calneria.app.data.api.PresenceInfo
import ru.calneria.app.data.api.VoiceInfo
import ru.calneria.app.transport.Frame
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceKeyStore

/**
 * Bound to one chatId; reconnected, mention_received, the draft events and the presence events do
 * not compare chat_id with it, so those act whatever chat the frame names.
 */
internal class ChatEventCollector(
    private val model: ChatViewModel,
    private val chatId: String,
) : FlowCollector<Frame> {
    /**
     * The branches are separate ifs, so each frame is tested against every name, and only the
     * branch with the matching name runs; user_online and user_offline share one branch. The
     * return inside new_message leaves emit at once.
     */
    override suspend fun emit(value: Frame) {
        val event = value
        DebugLog.add("VM", "event: ${event.method}")
        android.util.Log.d("ChatViewModel", "event received: method=${event.method}")
        // Reloading the whole list picks up anything missed while the link was down; if the fetch
        // throws, the failure is only logged and the old list stays.
        if (event.method == "reconnected") {
            DebugLog.add("VM", "reconnected event — reloading messages")
            try {
                val list = ApiEndpoints.getMessages(chatId)
                model._messages.value = list
                DebugLog.add("VM", "reloaded ${model._messages.value.size} msgs after reconnect")
            } catch (e: Exception) {
                DebugLog.add("VM", "reload after reconnect FAILED: ${e.message}")
            }
        }
        // chatId is non-null, so a payload without chat_id never matches and the frame is ignored.
        if (event.method == "new_message") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            android.util.Log.d("ChatViewModel", "new_message: evtChatId=$evtChatId, currentChat=${chatId}, match=${evtChatId == chatId}")
            if (evtChatId == chatId) {
                val msg = event.payload["message"]?.jsonObject
                if (msg == null) { android.util.Log.w("ChatViewModel", "new_message: missing 'message' in payload"); return }
                val mObj = msg["media"]?.jsonObject
                val vObj = msg["voice"]?.jsonObject
                // Absent string fields become "", messageType falls back to "text", and media and
                // voice stay null unless their objects exist. For example, two payloads that both
                // lack "id" both get id "", so the second is treated as a duplicate of the first.
                val m = MessageItem(
                    id = msg["id"]?.jsonPrimitive?.contentOrNull ?: "",
                    senderId = msg["sender_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    senderName = msg["sender_name"]?.jsonPrimitive?.contentOrNull ?: "",
                    text = msg["text"]?.jsonPrimitive?.contentOrNull ?: "",
                    messageType = msg["message_type"]?.jsonPrimitive?.contentOrNull ?: "text",
                    media = mObj?.let { MediaInfo(id = it["id"]?.jsonPrimitive?.contentOrNull ?: "", url = it["url"]?.jsonPrimitive?.contentOrNull ?: "", filename = it["filename"]?.jsonPrimitive?.contentOrNull ?: "", size = it["size"]?.jsonPrimitive?.longOrNull ?: 0L, mimeType = it["mime_type"]?.jsonPrimitive?.contentOrNull ?: "") },
                    voice = vObj?.let { VoiceInfo(url = it["url"]?.jsonPrimitive?.contentOrNull ?: "", durationMs = it["duration_ms"]?.jsonPrimitive?.intOrNull ?: 0) },
                    sentAt = msg["sent_at"]?.jsonPrimitive?.contentOrNull ?: "",
                    mediaGroupId = msg["media_group_id"]?.jsonPrimitive?.contentOrNull,
                    replyTo = msg["reply_to"]?.jsonPrimitive?.contentOrNull,
                    replyToText = msg["reply_to_text"]?.jsonPrimitive?.contentOrNull,
                    replyToAuthor = msg["reply_to_author"]?.jsonPrimitive?.contentOrNull,
                    readAt = msg["read_at"]?.jsonPrimitive?.contentOrNull,
                    mentions = (msg["mentions"] as? JsonArray)?.mapNotNull { el ->
                        val obj = el as? JsonObject ?: return@mapNotNull null
                        // A mention is dropped if it is not an object or lacks user_id, start or
                        // end; a missing or non-array "mentions" gives an empty list.
                        MessageMention(
                            userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                            start = obj["start"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                            end = obj["end"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null,
                        )
                    } ?: emptyList(),
                    senderGlobalName = msg["sender_global_name"]?.jsonPrimitive?.contentOrNull,
                    senderPerChatNickname = msg["sender_per_chat_nickname"]?.jsonPrimitive?.contentOrNull,
                )
                // Prepend unless a message with the same id is already present
                Log.d("CHAT-VM", "BEFORE: size=${model._messages.value.size}, hash=${System.identityHashCode(model._messages.value)}")
                // MutableStateFlow.update may run this lambda more than once if another writer
                // changes the list at the same time, so the DebugLog lines inside can repeat.
                model._messages.update { current ->
                    val existing = current.map { it.id }.toSet()
                    if (m.id in existing) {
                        DebugLog.add("VM", "new_msg DUP id=${m.id.take(8)}")
                        current
                    } else {
                        DebugLog.add("VM", "new_msg from=${m.senderName.take(10)} text=${m.text.take(15)}")
                        // The newest message goes to index 0, so the list is newest-first: current
                        // [B, A] plus C gives [C, B, A].
                        listOf(m) + current
                    }
                }
                Log.d("CHAT-VM", "AFTER: size=${model._messages.value.size}, hash=${System.identityHashCode(model._messages.value)}")
                // Bumped even when a duplicate left the list unchanged, so collectors of the
                // counter see a change after every new_message for this chat.
                model._recomposeSignal.value++
            }
        }
        // An unknown id filters nothing, but the counter is still bumped.
        if (event.method == "message_deleted") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val deletedId = event.payload["message_id"]?.jsonPrimitive?.contentOrNull
            if (evtChatId == chatId && deletedId != null) {
                DebugLog.add("VM", "message_deleted: $deletedId")
                model._messages.update { it.filter { m -> m.id != deletedId } }
                model._recomposeSignal.value++
            }
        }
        if (event.method == "removed_from_chat") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            if (evtChatId == chatId) {
                DebugLog.add("VM", "removed_from_chat: clearing buffer")
                // Drops every buffered message for this chat at once instead of removing them one
                // by one.
                model._messages.value = emptyList()
                model._recomposeSignal.value++
                // The open chat hears of it here: the list's polling stops while the chat is shown,
                // so the list also reloads, without this chat, once it is shown again.
                ChatListViewModel.triggerRefresh()
                // A missing reason is passed on as "".
                ChatListViewModel.emitMembershipEvent(
                    ChatMembershipEvent.Removed(chatId, event.payload["reason"]?.jsonPrimitive?.contentOrNull ?: ""),
                )
            }
        }
        if (event.method == "messages_bulk_deleted") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val messageIds = event.payload["message_ids"] as? JsonArray
            // An absent or empty id array changes nothing and does not bump the counter.
            if (evtChatId == chatId && messageIds != null && messageIds.isNotEmpty()) {
                // Elements that are JSON null give no id; the set makes each membership test
                // constant-time.
                val ids = messageIds.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
                DebugLog.add("VM", "messages_bulk_deleted: ${ids.size} ids")
                model._messages.update { it.filter { m -> m.id !in ids } }
                model._recomposeSignal.value++
            }
        }
        if (event.method == "message_edited") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val editedId = event.payload["message_id"]?.jsonPrimitive?.contentOrNull
            val newText = event.payload["new_text"]?.jsonPrimitive?.contentOrNull
            // All three fields are required; copy replaces only text, so every other field of the
            // message is kept.
            if (evtChatId == chatId && editedId != null && newText != null) {
                DebugLog.add("VM", "message_edited: $editedId")
                model._messages.update { current ->
                    current.map { if (it.id == editedId) it.copy(text = newText) else it }
                }
                model._recomposeSignal.value++
            }
        }
        if (event.method == "message_pinned") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val pinnedId = event.payload["message_id"]?.jsonPrimitive?.contentOrNull
            // contentOrNull yields "true" for both the string "true" and the JSON literal true,
            // and toBoolean accepts it in any case. Any other value, such as "yes", gives false,
            // and so does a missing field.
            val pinnedVal = event.payload["is_pinned"]?.jsonPrimitive?.contentOrNull?.toBoolean()
                ?: event.payload["is_pinned"]?.jsonPrimitive?.booleanOrNull
                ?: false
            if (evtChatId == chatId && pinnedId != null) {
                DebugLog.add("VM", "message_pinned: $pinnedId pinned=$pinnedVal")
                model._messages.update { current ->
                    current.map { if (it.id == pinnedId) it.copy(isPinned = pinnedVal) else it }
                }
                model._recomposeSignal.value++
            }
        }
        if (event.method == "messages_read") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            if (evtChatId == chatId) {
                // Without read_at the current time is used, written by Instant.toString in
                // ISO-8601 form.
                val readAt = event.payload["read_at"]?.jsonPrimitive?.contentOrNull ?: Instant.now().toString()
                val ids = (event.payload["message_ids"] as? JsonArray)
                    ?.mapNotNull { it.jsonPrimitive.contentOrNull }?.toSet() ?: emptySet()
                // An empty or missing id list leaves the messages alone and does not bump the
                // counter.
                if (ids.isNotEmpty()) {
                    DebugLog.add("VM", "messages_read: ${ids.size} msgs")
                    model._messages.update { current ->
                        current.map { if (it.id in ids && it.readAt == null) it.copy(readAt = readAt) else it }
                    }
                    model._recomposeSignal.value++
                }
            }
        }
        if (event.method == "participant_updated") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val userId = event.payload["user_id"]?.jsonPrimitive?.contentOrNull
            // A missing or null nickname clears senderPerChatNickname on that user's messages.
            val newNick = event.payload["per_chat_nickname"]?.jsonPrimitive?.contentOrNull
            // Every message whose sender is this user gets the new nickname, not just one.
            if (evtChatId == chatId && !userId.isNullOrBlank()) {
                model._messages.update { current ->
                    current.map {
                        if (it.senderId == userId) it.copy(senderPerChatNickname = newNick) else it
                    }
                }
                model._recomposeSignal.value++
            }
        }
        if (event.method == "message_reactions_updated") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val msgId = event.payload["message_id"]?.jsonPrimitive?.contentOrNull
            val reactionsArr = event.payload["reactions"] as? JsonArray
            if (evtChatId == chatId && !msgId.isNullOrBlank() && reactionsArr != null) {
                // Entries that are not objects or lack emoji_id are dropped; display defaults to
                // "" and count to 0. Casting with as? JsonPrimitive keeps a non-primitive value
                // from throwing.
                val reactions = reactionsArr.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    MessageReaction(
                        emojiId = (obj["emoji_id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null,
                        display = (obj["display"] as? JsonPrimitive)?.contentOrNull ?: "",
                        count = (obj["count"] as? JsonPrimitive)?.longOrNull ?: 0L,
                    )
                }
                // The received list replaces the message's reactions instead of merging with them,
                // so an empty array clears them all.
                model._messages.update { list ->
                    list.map { msg ->
                        if (msg.id == msgId) msg.copy(reactions = reactions) else msg
                    }
                }
                model._recomposeSignal.value++
            }
        }
        // Only logged; no state changes here.
        if (event.method == "mention_received") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val mentioningUserId = event.payload["mentioning_user_id"]?.jsonPrimitive?.contentOrNull
            DebugLog.add("VM", "mention_received: chat=$evtChatId by=$mentioningUserId")
        }
        // Not filtered by chatId: the draft is applied under the chat id the frame names, which
        // may be another chat.
        if (event.method == "draft_updated") {
            val dChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val dContent = event.payload["content"]?.jsonPrimitive?.contentOrNull ?: ""
            val dUpdated = event.payload["updated_at"]?.jsonPrimitive?.contentOrNull ?: ""
            val dSourceDevice = event.payload["source_device_id"]?.jsonPrimitive?.contentOrNull
            val ctx = CalneriaApp.appContext
            // If there is no app context or reading the device uid throws, myDevice is "", so any
            // non-empty source device counts as a different device.
            val myDevice = try { ctx?.let { DeviceKeyStore.getDeviceUid(it) } ?: "" } catch (_: Exception) { "" }
            // Skips the echo of this device's own draft change; it is applied when the source
            // device is missing, empty or differs from this device.
            if (dChatId != null && (dSourceDevice.isNullOrEmpty() || dSourceDevice != myDevice)) {
                // Launched in viewModelScope, so emit does not wait for the draft to be applied,
                // and the work is cancelled along with that scope.
                model.viewModelScope.launch { model.applyServerUpdateEvent(dChatId, dContent, dUpdated) }
            }
        }
        if (event.method == "draft_deleted") {
            val dChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val dUpdated = event.payload["updated_at"]?.jsonPrimitive?.contentOrNull ?: ""
            val dSourceDevice = event.payload["source_device_id"]?.jsonPrimitive?.contentOrNull
            val ctx = CalneriaApp.appContext
            val myDevice = try { ctx?.let { DeviceKeyStore.getDeviceUid(it) } ?: "" } catch (_: Exception) { "" }
            // Same echo rule as draft_updated.
            if (dChatId != null && (dSourceDevice.isNullOrEmpty() || dSourceDevice != myDevice)) {
                model.viewModelScope.launch { model.applyServerDeleteEvent(dChatId, dUpdated) }
            }
        }
        if (event.method == "typing") {
            val evtChatId = event.payload["chat_id"]?.jsonPrimitive?.contentOrNull
            val typingUserId = event.payload["user_id"]?.jsonPrimitive?.contentOrNull
            // A frame without is_typing counts as typing started.
            val typingFlag = event.payload["is_typing"]?.jsonPrimitive?.booleanOrNull ?: true
            val typingDisplayName = event.payload["display_name"]?.jsonPrimitive?.contentOrNull
                ?: event.payload["user_name"]?.jsonPrimitive?.contentOrNull ?: ""
            // The user's own typing frames, matched by TransportManager.savedUserId, are ignored.
            if (evtChatId == chatId && !typingUserId.isNullOrBlank() && typingUserId != TransportManager.savedUserId) {
                if (typingFlag) {
                    // The map is keyed by user id, so repeated typing frames from one user replace
                    // that entry's name and time instead of adding another entry.
                    model._typingUsers.update { it + (typingUserId to ChatViewModel.TypingEntry(typingDisplayName, System.currentTimeMillis())) }
                } else {
                    model._typingUsers.update { it - typingUserId }
                }
            }
        }
        if (event.method == "user_online" || event.method == "user_offline") {
            val uid = event.payload["user_id"]?.jsonPrimitive?.contentOrNull
            val peer = model._peerId.value
            // Only presence of the chat's current peer is kept; while _peerId is null every
            // presence frame is ignored.
            if (!uid.isNullOrBlank() && peer != null && uid == peer) {
                val lastSeenStr = event.payload["last_seen_at"]?.jsonPrimitive?.contentOrNull
                // The whole value is replaced; lastSeenAt stays null when the frame has no
                // last_seen_at.
                model._peerPresence.value = PresenceInfo(
                    userId = uid,
                    online = event.method == "user_online",
                    lastSeenAt = lastSeenStr,
                )
            }
        }
    }
}
