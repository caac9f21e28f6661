// Stands in for the app's server for local runs and tests (not the real server): chats, members,
// messages, read marks, reactions, pins, typing and drafts, with the events the app listens for.
package ru.calneria.stub

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class Chat(val id: String, val type: String, var name: String?, val ownerId: String) {
    val members = LinkedHashSet<String>()
    /** Oldest first. */
    val messages = ArrayList<Message>()
    /** Users who pinned this chat in their list. */
    val pinnedBy = HashSet<String>()
    /** The chat setting of the same name (ChatAdmin.kt keeps the settings). */
    var allowPerChatNickname: Boolean
        get() = (admin.settings["allow_per_chat_nickname"] as? JsonPrimitive)?.booleanOrNull == true
        set(v) { admin.settings["allow_per_chat_nickname"] = JsonPrimitive(v) }
    /** user id → nickname in this chat */
    val nicknames = HashMap<String, String>()
    /** Roles, settings, sanctions, topics, links, requests, paired chats, subscriptions (ChatAdmin.kt). */
    val admin = AdminData()
}

class Message(
    val id: String, val chat: Chat, val senderId: String, var text: String, val sentAt: String,
    val type: String = "text", val replyTo: String? = null, val file: StoredFile? = null,
    val durationMs: Long = 0, val mediaGroupId: String? = null, val forwardedFrom: String? = null,
    val clientMsgId: String? = null, val topicId: String? = null,
    /** The broadcast post this message is a copy of, in a chat subscribed to its topic. */
    val sourceId: String? = null,
) {
    var pinned = false
    var readAt: String? = null
    val readBy = HashSet<String>()
    /** reader → when they read it */
    val readTimes = LinkedHashMap<String, String>()
    /** emoji id → users who reacted with it */
    val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
    /** Users who cleared it from their own history. */
    val hiddenFor = HashSet<String>()
    /** Users who saw it as a channel post (chat_messages_mark_viewed). */
    val viewedBy = HashSet<String>()
}

class Draft(val content: String, val updatedAt: String, val sourceDeviceId: String?)

/** The reactions a chat allows: emoji id → what is shown. */
private val ALLOWED_REACTIONS = linkedMapOf(
    "thumbs_up" to "👍", "heart" to "❤️", "laugh" to "😂", "wow" to "😮", "sad" to "😢", "fire" to "🔥",
)

internal val chatHandlers: Map<String, Handler> = mapOf(
    "get_chats" to { ctx, _ ->
        obj("chats" to ctx.state.chats.values.filter { ctx.me.id in it.members }.map { ctx.chatJson(it) })
    },
    "get_chat" to { ctx, p -> ctx.chatJson(ctx.chat(p)) },
    "search_chats" to { ctx, p ->
        val q = p.need("query").lowercase()
        obj("chats" to ctx.state.chats.values.filter { ctx.me.id in it.members || ctx.isPublic(it) }.map { ctx.chatJson(it) }
            .filter { q in (it.str("name") ?: "").lowercase() })
    },
    "create_chat" to { ctx, p ->
        obj("chat" to ctx.chatJson(ctx.createChat(p.need("type"), p.str("user_id"), p.str("name"), p.strings("member_ids"))))
    },
    "create_group_chat" to { ctx, p ->
        obj("chat_id" to ctx.createChat(p.need("chat_type"), null, p.str("name"), emptyList()).id)
    },
    "get_chat_members" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("members" to chat.members.mapNotNull { ctx.state.users[it] }.map {
            obj("user_id" to it.id, "display_name" to it.displayName, "role" to if (it.id == chat.ownerId) "owner" else "member")
        })
    },
    "add_chat_member" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.type == "direct" || chat.type == "channel" && chat.ownerId != ctx.me.id) throw ApiError("FORBIDDEN")
        val user = ctx.state.user(p.need("user_id"))
        if (!chat.members.add(user.id)) throw ApiError("ALREADY_MEMBER")
        ctx.emit(listOf(user.id), "added_to_chat", obj("chat_id" to chat.id))
        obj()
    },
    "remove_chat_member" to { ctx, p ->
        val chat = ctx.chat(p)
        val userId = p.need("user_id")
        if (chat.type == "direct" || chat.ownerId != ctx.me.id || userId == chat.ownerId) throw ApiError("FORBIDDEN")
        if (!chat.members.remove(userId)) throw ApiError("NOT_MEMBER")
        ctx.emit(listOf(userId), "removed_from_chat", obj("chat_id" to chat.id, "reason" to "removed"))
        obj()
    },
    "leave_group_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.type == "direct") throw ApiError("NOT_GROUP")
        if (chat.ownerId == ctx.me.id) throw ApiError("OWNER_CANNOT_LEAVE")
        chat.members -= ctx.me.id
        obj()
    },
    "delete_group_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.type == "direct" || chat.ownerId != ctx.me.id) throw ApiError("FORBIDDEN")
        if (p.str("password") != ctx.me.password) throw ApiError("WRONG_PASSWORD")
        ctx.state.chats -= chat.id
        chat.messages.forEach { ctx.state.messages -= it.id }
        ctx.emit(chat.members, "chat_deleted", obj("chat_id" to chat.id))
        obj()
    },
    "pin_chat" to { ctx, p -> ctx.chat(p).pinnedBy += ctx.me.id; obj() },
    "unpin_chat" to { ctx, p -> ctx.chat(p).pinnedBy -= ctx.me.id; obj() },
    "send_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val clientMsgId = p.str("client_msg_id")
        val again = chat.messages.find { clientMsgId != null && it.clientMsgId == clientMsgId && it.senderId == ctx.me.id }
        val text = p.str("text")?.takeIf { it.isNotBlank() } ?: throw ApiError("EMPTY_MESSAGE")
        // A broadcast post belongs to the chat's broadcast topic and goes on to the chats subscribed to it.
        val feed = if (p.bool("broadcast") == true) chat.admin.topics.firstOrNull { it.isBroadcast && it.state == "active" } else null
        val m = again ?: ctx.post(chat, text, replyTo = p.str("reply_to"), clientMsgId = clientMsgId, topicId = feed?.id)
            .also { if (feed != null) ctx.relay(it, feed) }
        obj("message" to ctx.messageJson(m, ctx.me.id))
    },
    "edit_message" to { ctx, p ->
        val m = ctx.message(p.need("message_id"))
        if (m.senderId != ctx.me.id) throw ApiError("FORBIDDEN")
        m.text = p.str("new_text")?.takeIf { it.isNotBlank() } ?: throw ApiError("EMPTY_MESSAGE")
        ctx.emit(m.chat.members, "message_edited", obj("chat_id" to m.chat.id, "message_id" to m.id, "new_text" to m.text))
        obj()
    },
    "delete_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val m = chat.messages.find { it.id == p.str("message_id") } ?: throw ApiError("MESSAGE_NOT_FOUND")
        if (m.senderId != ctx.me.id && chat.ownerId != ctx.me.id) throw ApiError("FORBIDDEN")
        ctx.deleteMessages(chat, listOf(m))
        ctx.emit(chat.members, "message_deleted", obj("chat_id" to chat.id, "message_id" to m.id))
        obj()
    },
    "delete_user_messages_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        val userId = p.need("user_id")
        if (userId != ctx.me.id && (chat.type == "direct" || chat.ownerId != ctx.me.id)) throw ApiError("FORBIDDEN")
        val period = p.long("period_seconds") ?: 0
        val since = if (period > 0) iso(Instant.now().minusSeconds(period)) else ""
        val gone = chat.messages.filter { it.senderId == userId && it.sentAt >= since }
        ctx.deleteMessages(chat, gone)
        if (gone.isNotEmpty()) ctx.emit(chat.members, "messages_bulk_deleted", obj("chat_id" to chat.id, "message_ids" to gone.map { it.id }))
        obj("deleted" to gone.size)
    },
    "forward_message" to { ctx, p ->
        val m = ctx.message(p.need("message_id"))
        val target = ctx.chat(p)
        val copy = ctx.post(target, m.text, m.type, file = m.file, durationMs = m.durationMs, forwardedFrom = m.forwardedFrom ?: m.senderId)
        obj("message" to ctx.messageJson(copy, ctx.me.id))
    },
    "get_messages" to { ctx, p ->
        val chat = ctx.chat(p)
        val before = p.str("before")
        val after = p.str("after")
        val shown = chat.messages.filter { (before == null || it.sentAt < before) && (after == null || it.sentAt > after) && ctx.me.id !in it.hiddenFor }
        val limit = p.int("limit") ?: 50
        // Past an "after" point the page holds the oldest messages after it, so a caller catching up misses none; newest first either way.
        val page = if (after == null) shown.asReversed().take(limit) else shown.take(limit).asReversed()
        obj("messages" to page.map { ctx.messageJson(it, ctx.me.id) })
    },
    "search_messages" to { ctx, p ->
        val q = p.need("query").lowercase()
        val chats = if (p.str("chat_id") != null) listOf(ctx.chat(p)) else ctx.state.chats.values.filter { ctx.me.id in it.members }
        val hits = chats.flatMap { it.messages }.filter { q in it.text.lowercase() && ctx.me.id !in it.hiddenFor }.sortedByDescending { it.sentAt }
        obj("messages" to hits.take(p.int("limit") ?: 50).map { ctx.messageJson(it, ctx.me.id) + obj("created_at" to it.sentAt) })
    },
    "mark_read" to { ctx, p ->
        val chat = ctx.chat(p)
        val now = ctx.state.stamp()
        val read = chat.messages.filter { it.senderId != ctx.me.id && it.readBy.add(ctx.me.id) }
        read.forEach { if (it.readAt == null) it.readAt = now; it.readTimes[ctx.me.id] = now }
        read.groupBy { it.senderId }.forEach { (sender, msgs) ->
            ctx.emit(listOf(sender), "messages_read", obj("chat_id" to chat.id, "read_at" to now, "message_ids" to msgs.map { it.id }))
        }
        obj("read" to read.size)
    },
    "list_chat_allowed_reactions" to { ctx, p ->
        ctx.chat(p)
        obj("emojis" to ALLOWED_REACTIONS.entries.mapIndexed { i, (id, shown) -> obj("emoji_id" to id, "display" to shown, "display_order" to i) })
    },
    "react_to_message" to { ctx, p -> ctx.react(p, add = true) },
    "unreact_to_message" to { ctx, p -> ctx.react(p, add = false) },
    "toggle_pin_message" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.type == "channel" && chat.ownerId != ctx.me.id) throw ApiError("FORBIDDEN")
        val m = chat.messages.find { it.id == p.str("message_id") } ?: throw ApiError("MESSAGE_NOT_FOUND")
        m.pinned = p.bool("pinned") ?: !m.pinned
        ctx.emit(chat.members, "message_pinned", obj("chat_id" to chat.id, "message_id" to m.id, "is_pinned" to m.pinned))
        obj("is_pinned" to m.pinned)
    },
    "get_pinned_messages" to { ctx, p ->
        obj("messages" to ctx.chat(p).messages.filter { it.pinned }.asReversed().map {
            ctx.messageJson(it, ctx.me.id) + obj("created_at" to it.sentAt)
        })
    },
    "set_typing" to { ctx, p -> ctx.typing(ctx.chat(p), true) },
    "clear_typing" to { ctx, p -> ctx.typing(ctx.chat(p), false) },
    "drafts_set" to { ctx, p ->
        val chat = ctx.chat(p)
        val key = ctx.me.id + "/" + chat.id
        val updatedAt = p.str("updated_at") ?: ctx.state.stamp()
        val old = ctx.state.drafts[key]
        if (old == null || old.updatedAt <= updatedAt) {
            val draft = Draft(p.str("content").orEmpty(), updatedAt, ctx.conn?.deviceUid)
            ctx.state.drafts[key] = draft
            ctx.emit(listOf(ctx.me.id), "draft_updated", ctx.draftJson(chat.id, draft), skipOwn = true)
        }
        ctx.draftJson(chat.id, ctx.state.drafts.getValue(key))
    },
    "drafts_delete" to { ctx, p ->
        val chat = ctx.chat(p)
        if (ctx.state.drafts.remove(ctx.me.id + "/" + chat.id) != null) {
            ctx.emit(listOf(ctx.me.id), "draft_deleted",
                obj("chat_id" to chat.id, "updated_at" to ctx.state.stamp(), "source_device_id" to ctx.conn?.deviceUid), skipOwn = true)
        }
        obj()
    },
    "drafts_list_my" to { ctx, p ->
        val since = p.str("since").orEmpty()
        val prefix = ctx.me.id + "/"
        obj("drafts" to ctx.state.drafts.filter { it.key.startsWith(prefix) && it.value.updatedAt > since }
            .map { (key, d) -> ctx.draftJson(key.removePrefix(prefix), d) })
    },
)

/** The chat named by `chat_id`, which the asking user must be a member of. */
internal fun Ctx.chat(p: JsonObject): Chat {
    val chat = state.chats[p.need("chat_id")] ?: throw ApiError("CHAT_NOT_FOUND")
    if (me.id !in chat.members) throw ApiError("NOT_MEMBER")
    return chat
}

/** A message in one of the asking user's chats. */
internal fun Ctx.message(id: String): Message =
    state.messages[id]?.takeIf { me.id in it.chat.members } ?: throw ApiError("MESSAGE_NOT_FOUND")

internal fun Ctx.createChat(type: String, peerId: String?, name: String?, memberIds: List<String>): Chat {
    val chat = when (type) {
        "direct" -> {
            val peer = state.user(peerId)
            if (peer.id == me.id) throw ApiError("INVALID_USER")
            state.chats.values.find { it.type == "direct" && it.members == setOf(me.id, peer.id) }?.let { return it }
            Chat(newId(), type, null, me.id).apply { members += listOf(me.id, peer.id) }
        }
        "group", "channel" -> Chat(newId(), type, name?.trim()?.ifEmpty { null } ?: throw ApiError("MISSING_NAME"), me.id).apply {
            members += me.id
            members += memberIds.map { state.user(it).id }
        }
        else -> throw ApiError("INVALID_TYPE")
    }
    state.chats[chat.id] = chat
    emit(chat.members - me.id, "added_to_chat", obj("chat_id" to chat.id))
    return chat
}

/** Adds a message to [chat] as the asking user and tells the other members ([skipOwn] false: the asking connection too). */
internal fun Ctx.post(
    chat: Chat, text: String, type: String = "text", replyTo: String? = null, file: StoredFile? = null,
    durationMs: Long = 0, mediaGroupId: String? = null, forwardedFrom: String? = null, clientMsgId: String? = null,
    topicId: String? = null, skipOwn: Boolean = true,
): Message {
    if (chat.type == "channel" && chat.ownerId != me.id) throw ApiError("POST_FORBIDDEN")
    if (chat.type == "direct" && chat.members.any { it != me.id && me.id in state.user(it).blocked }) throw ApiError("BLOCKED")
    if (replyTo != null && chat.messages.none { it.id == replyTo }) throw ApiError("MESSAGE_NOT_FOUND")
    val m = Message(newId(), chat, me.id, text, state.stamp(), type, replyTo, file, durationMs, mediaGroupId, forwardedFrom, clientMsgId, topicId)
    deliver(m, skipOwn)
    return m
}

/**
 * Stores [m] in its chat and tells the members; with [skipOwn] not the asking connection, which has a post
 * in its response (a broadcast post's copies are not in it).
 */
internal fun Ctx.deliver(m: Message, skipOwn: Boolean = false) {
    val chat = m.chat
    chat.messages += m
    state.messages[m.id] = m
    val others = chat.members - me.id
    val chatName = if (chat.type == "direct") me.displayName else chat.name
    emit(chat.members, "new_message",
        obj("chat_id" to chat.id, "chat_type" to chat.type, "chat_name" to chatName, "message" to messageJson(m)), skipOwn)
    wake(others, obj("kind" to "message", "chat_id" to chat.id))
}

internal fun Ctx.deleteMessages(chat: Chat, gone: List<Message>) {
    chat.messages -= gone.toSet()
    gone.forEach { state.messages -= it.id }
}

private fun Ctx.react(p: JsonObject, add: Boolean): JsonObject {
    val m = message(p.need("message_id"))
    val emoji = p.need("emoji_id")
    if (add) {
        if (emoji !in ALLOWED_REACTIONS) throw ApiError("EMOJI_NOT_ALLOWED")
        m.reactions.getOrPut(emoji) { LinkedHashSet() } += me.id
    } else {
        m.reactions[emoji]?.remove(me.id)
        if (m.reactions[emoji].isNullOrEmpty()) m.reactions -= emoji
    }
    emit(m.chat.members, "message_reactions_updated",
        obj("chat_id" to m.chat.id, "message_id" to m.id, "reactions" to reactionsJson(m)), skipOwn = true)
    return obj("reactions" to reactionsJson(m), "my_reactions" to m.reactions.filter { me.id in it.value }.keys.toList())
}

private fun reactionsJson(m: Message) =
    m.reactions.map { (id, users) -> obj("emoji_id" to id, "display" to ALLOWED_REACTIONS[id], "count" to users.size) }

private fun Ctx.typing(chat: Chat, on: Boolean): JsonObject {
    emit(chat.members - me.id, "typing",
        obj("chat_id" to chat.id, "user_id" to me.id, "is_typing" to on, "display_name" to me.displayName))
    return obj()
}

private fun Ctx.draftJson(chatId: String, d: Draft) =
    obj("chat_id" to chatId, "content" to d.content, "updated_at" to d.updatedAt, "source_device_id" to d.sourceDeviceId)

/** A chat as the list shows it to the asking user (ChatItem). */
internal fun Ctx.chatJson(chat: Chat): JsonObject {
    val peer = if (chat.type == "direct") state.users[chat.members.firstOrNull { it != me.id }] else null
    val last = chat.messages.lastOrNull { me.id !in it.hiddenFor }
    return obj(
        "id" to chat.id, "chat_type" to chat.type, "name" to (peer?.displayName ?: chat.name),
        "last_message" to last?.let {
            obj("text" to it.text, "sender_name" to state.users[it.senderId]?.displayName, "sent_at" to it.sentAt)
        },
        "unread_count" to chat.messages.count { it.senderId != me.id && me.id !in it.readBy && me.id !in it.hiddenFor },
        "member_count" to chat.members.size,
        "peer_id" to peer?.id, "peer_online" to peer?.let { server.online(it.id) }, "peer_last_seen_at" to peer?.lastSeenAt,
        "is_pinned" to (me.id in chat.pinnedBy),
    )
}

/** A message as MessageItem reads it; [viewer] adds the fields that depend on who reads. */
internal fun Ctx.messageJson(m: Message, viewer: String? = null): JsonObject {
    val sender = state.users[m.senderId]
    val reply = m.replyTo?.let { state.messages[it] }
    val file = m.file?.let { f ->
        obj("id" to f.id, "url" to "/files/${f.id}", "filename" to f.name, "size" to f.bytes.size,
            "mime_type" to f.mime, "duration_ms" to m.durationMs.takeIf { m.type == "voice" || m.type == "circle" })
    }
    return obj(
        "id" to m.id, "chat_id" to m.chat.id, "sender_id" to m.senderId, "sender_name" to sender?.displayName,
        "sender_per_chat_nickname" to m.chat.nicknames[m.senderId],
        "sender_global_name" to sender?.displayName, "text" to m.text, "message_type" to m.type, "sent_at" to m.sentAt,
        when (m.type) { "voice" -> "voice"; "circle" -> "circle"; else -> "media" } to file,
        "media_group_id" to m.mediaGroupId, "is_pinned" to m.pinned, "topic_id" to m.topicId,
        // Every message of a channel is a post published to its subscribers, and so is a copy of one.
        "broadcast_published_at" to m.sentAt.takeIf { m.chat.type == "channel" || m.sourceId != null },
        "broadcast_source_message_id" to m.sourceId,
        "reply_to" to m.replyTo, "reply_to_text" to reply?.text, "reply_to_author" to reply?.let { state.users[it.senderId]?.displayName },
        "forwarded_from" to m.forwardedFrom, "forwarded_from_name" to m.forwardedFrom?.let { state.users[it]?.displayName },
        "reactions" to reactionsJson(m), "read_at" to m.readAt, "read_by_count" to m.readBy.size,
        "is_mine" to viewer?.let { it == m.senderId },
        "my_reactions" to viewer?.let { v -> m.reactions.filter { v in it.value }.keys.toList() },
    )
}
