// Stands in for the app's server for local runs and tests (not the real server): the chat list's
// row actions (mute, clear history, delete), direct chats by user name, friends, chat info with the
// per-chat nickname and typing settings, the media gallery and the user's sticker packs.
package ru.calneria.stub

import kotlinx.serialization.json.JsonObject

class StickerPack(val id: String, val ownerId: String, var name: String) {
    val stickers = ArrayList<JsonObject>()
}

private val URL = Regex("""https?://\S+""")
private val MEDIA_SECTIONS = setOf("images", "video", "circle", "voice", "files", "links")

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
    "set_my_per_chat_nickname" to { ctx, p ->
        val chat = ctx.chat(p)
        if (!chat.allowPerChatNickname && chat.ownerId != ctx.me.id) throw ApiError("NICKNAMES_DISABLED")
        val nick = p.str("per_chat_nickname").orEmpty().trim()
        if (nick.length > 32) throw ApiError("NICKNAME_TOO_LONG")
        if (nick.isEmpty()) chat.nicknames -= ctx.me.id else chat.nicknames[ctx.me.id] = nick
        ctx.emit(chat.members, "participant_updated", obj("chat_id" to chat.id, "user_id" to ctx.me.id, "per_chat_nickname" to nick.ifEmpty { null }))
        obj("per_chat_nickname" to nick)
    },
    "set_show_typing_per_chat" to { ctx, p ->
        ctx.me.showTypingPerChat[ctx.chat(p).id] = p.bool("enabled") ?: throw ApiError("MISSING_ENABLED")
        obj()
    },
    "get_chat_media" to { ctx, p ->
        val chat = ctx.chat(p)
        val sections = MEDIA_SECTIONS.associateWith { ArrayList<JsonObject>() }
        chat.messages.asReversed().filter { ctx.me.id !in it.hiddenFor }.forEach { m ->
            val item = obj("message_id" to m.id, "file_id" to m.file?.id, "file_name" to m.file?.name,
                "sender_name" to ctx.state.users[m.senderId]?.displayName, "created_at" to m.sentAt)
            val section = when {
                m.file == null -> null
                m.type == "image" -> "images"
                m.type == "voice" || m.type == "circle" -> m.type
                m.file.mime.startsWith("video/") -> "video"
                else -> "files"
            }
            section?.let { sections.getValue(it) += item }
            URL.findAll(m.text).forEach { sections.getValue("links") += JsonObject(item + obj("url" to it.value)) }
        }
        val offset = p.int("offset") ?: 0
        val limit = p.int("limit") ?: 200
        obj(*sections.map { (k, v) -> k to v.drop(offset).take(limit) }.toTypedArray())
    },
    "get_media_panel_order" to { ctx, _ -> obj("order" to ctx.me.mediaPanelOrder) },
    "set_media_panel_order" to { ctx, p ->
        val order = p.strings("order")
        if (order.toSet() != MEDIA_SECTIONS || order.size != MEDIA_SECTIONS.size) throw ApiError("INVALID_ORDER")
        ctx.me.mediaPanelOrder = order
        obj("order" to order)
    },
    "list_my_sticker_packs" to { ctx, _ ->
        obj("packs" to ctx.state.stickerPacks.values.filter { it.ownerId == ctx.me.id }.map { ctx.packJson(it) })
    },
    "create_sticker_pack" to { ctx, p ->
        val name = p.need("name").trim()
        val pack = StickerPack(newId(), ctx.me.id, name)
        ctx.state.stickerPacks[pack.id] = pack
        obj("pack_id" to pack.id)
    },
    "rename_sticker_pack" to { ctx, p -> ctx.myPack(p).name = p.need("name").trim(); obj() },
    "delete_sticker_pack" to { ctx, p -> ctx.state.stickerPacks -= ctx.myPack(p).id; obj() },
    "add_sticker_to_pack" to { ctx, p ->
        val pack = ctx.myPack(p)
        val file = ctx.state.files[p.need("file_id")]?.takeIf { it.ownerId == ctx.me.id } ?: throw ApiError("FILE_NOT_FOUND")
        val sticker = obj("id" to newId(), "pack_id" to pack.id, "emoji" to p.str("emoji"), "file_id" to file.id)
        pack.stickers += sticker
        obj("sticker" to sticker)
    },
)

private fun Ctx.myPack(p: JsonObject) =
    state.stickerPacks[p.need("pack_id")]?.takeIf { it.ownerId == me.id } ?: throw ApiError("PACK_NOT_FOUND")

private fun Ctx.packJson(pack: StickerPack) =
    obj("id" to pack.id, "name" to pack.name, "author" to state.users[pack.ownerId]?.displayName, "stickers" to pack.stickers)
