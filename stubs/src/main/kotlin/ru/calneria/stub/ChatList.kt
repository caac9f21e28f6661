// Stands in for the app's server for local runs and tests (not the real server): the chat list's
// row actions (mute, clear history, delete), direct chats by user name, friends, chat info and
// sticker packs.
package ru.calneria.stub

import kotlinx.serialization.json.JsonObject

internal val chatListHandlers: Map<String, Handler> = mapOf(
    "mute_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        val until = p.str("until").orEmpty()
        val key = ctx.me.id + "/" + chat.id
        if (until.isEmpty()) ctx.state.mutedChats -= key else ctx.state.mutedChats[key] = until
        obj("muted" to until.isNotEmpty())
    },
    "get_mute_status" to { ctx, p ->
        val until = ctx.state.mutedChats[ctx.me.id + "/" + ctx.chat(p).id]
        obj("muted" to (until != null), "until" to until)
    },
    "clear_chat_history" to { ctx, p ->
        val chat = ctx.chat(p)
        if (p.str("scope") != "self") throw ApiError("INVALID_SCOPE")
        chat.messages.forEach { it.hiddenFor += ctx.me.id }
        obj()
    },
    "delete_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.type != "direct") throw ApiError("NOT_DIRECT")
        ctx.state.chats -= chat.id
        ctx.deleteMessages(chat, chat.messages.toList())
        ctx.emit(chat.members - ctx.me.id, "chat_deleted", obj("chat_id" to chat.id))
        obj()
    },
    "create_dm" to { ctx, p ->
        val name = p.need("username").trim().lowercase()
        val peer = ctx.state.users.values.find { it.username == name } ?: throw ApiError("USER_NOT_FOUND")
        val chat = ctx.createChat("direct", peer.id, null, emptyList())
        obj("id" to chat.id, "recipient" to obj("username" to peer.username))
    },
    "friend_check" to { ctx, p -> obj("is_friend" to (p.need("user_id") in ctx.me.friends)) },
    "friend_toggle" to { ctx, p ->
        val user = ctx.state.user(p.need("user_id"))
        if (user.id == ctx.me.id) throw ApiError("INVALID_USER")
        if (!ctx.me.friends.remove(user.id)) ctx.me.friends += user.id
        obj("is_friend" to (user.id in ctx.me.friends))
    },
)
