// Stands in for the app's server for local runs and tests (not the real server): what the chat
// info screen calls beyond Chats.kt and ChatAdmin.kt — joining a public chat on one's own and
// purging a member's messages.
package ru.calneria.stub

import java.time.Instant

internal val chatInfoHandlers: Map<String, Handler> = mapOf(
    "chat_self_join" to { ctx, p ->
        val chat = ctx.state.chats[p.need("chat_id")] ?: throw ApiError("CHAT_NOT_FOUND")
        if (ctx.me.id in chat.members) throw ApiError("ALREADY_MEMBER")
        if (ctx.me.id in chat.admin.bans) throw ApiError("USER_BANNED")
        when (ctx.setting(chat, "privacy_mode")) {
            "public" -> {
                ctx.addMember(chat, ctx.me.id)
                obj("status" to "joined", "participant_id" to ctx.me.id)
            }
            "public_moderated" -> obj("status" to "pending", "request_id" to ctx.submitRequest(chat, null).id)
            else -> throw ApiError("PRIVACY_MODE_INVALID")
        }
    },
    "purge_user_content_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "ban_members")
        val targetId = ctx.state.user(p.need("target_user_id")).id
        if (targetId == chat.ownerId) throw ApiError("PERMISSION_DENIED")
        val period = p.long("period_seconds") ?: 0
        val since = if (period > 0) iso(Instant.now().minusSeconds(period)) else ""
        val gone = chat.messages.filter { it.senderId == targetId && it.sentAt >= since }
        ctx.deleteMessages(chat, gone)
        if (gone.isNotEmpty()) ctx.emit(chat.members, "messages_bulk_deleted", obj("chat_id" to chat.id, "message_ids" to gone.map { it.id }))
        ctx.log(chat, "messages", "messages_purged", targetId, obj("deleted_count" to gone.size))
        obj("deleted" to gone.size)
    },
)
