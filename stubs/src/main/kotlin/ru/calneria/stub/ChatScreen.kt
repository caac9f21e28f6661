// Stands in for the app's server for local runs and tests (not the real server): what the open chat
// adds to Chats.kt — stickers sent from the picker, read receipts and scheduled messages.
package ru.calneria.stub

import java.time.Instant
import java.util.Timer
import java.util.TimerTask

/** A message waiting for its time; [at] is when it goes out. */
class Scheduled(val id: String, val chatId: String, val senderId: String, var text: String, var at: Instant, var replyTo: String?)

/** Sends due scheduled messages; one daemon thread for every server of the process. */
private val scheduler = Timer("stub-scheduled", true)

internal val chatScreenHandlers: Map<String, Handler> = mapOf(
    "send_sticker_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val sticker = ctx.state.stickerPacks[p.need("pack_id")]?.stickers?.find { it.str("id") == p.need("sticker_id") }
            ?: throw ApiError("STICKER_NOT_FOUND")
        val m = ctx.post(chat, sticker.str("emoji").orEmpty(), "sticker", replyTo = p.str("reply_to"),
            file = sticker.str("file_id")?.let { ctx.state.files[it] })
        obj("message" to ctx.messageJson(m, ctx.me.id))
    },
    "get_read_receipts" to { ctx, p ->
        val m = ctx.message(p.need("message_id"))
        obj("readers" to m.readTimes.map { (uid, at) ->
            obj("user_id" to uid, "display_name" to ctx.state.users[uid]?.displayName,
                "per_chat_nickname" to m.chat.nicknames[uid], "read_at" to at)
        })
    },
    "schedule_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val text = p.str("text")?.takeIf { it.isNotBlank() } ?: throw ApiError("EMPTY_MESSAGE")
        val at = runCatching { Instant.parse(p.need("scheduled_for")) }.getOrNull() ?: throw ApiError("INVALID_TIME")
        if (!at.isAfter(Instant.now())) throw ApiError("TIME_IN_PAST")
        val s = Scheduled(newId(), chat.id, ctx.me.id, text, at, p.str("reply_to"))
        ctx.state.scheduled[s.id] = s
        ctx.server.sendWhenDue(s)
        obj("scheduled_id" to s.id)
    },
    "list_scheduled_messages" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("items" to ctx.state.scheduled.values.filter { it.chatId == chat.id && it.senderId == ctx.me.id }
            .sortedBy { it.at }
            .map { obj("id" to it.id, "text" to it.text, "scheduled_for" to iso(it.at), "reply_to" to it.replyTo) })
    },
    "cancel_scheduled_message" to { ctx, p ->
        ctx.state.scheduled -= ctx.myScheduled(p).id
        obj()
    },
    "edit_scheduled_message" to { ctx, p ->
        val s = ctx.myScheduled(p)
        p.str("new_text")?.let { s.text = it.takeIf { t -> t.isNotBlank() } ?: throw ApiError("EMPTY_MESSAGE") }
        p.str("new_reply_to")?.let { s.replyTo = it }
        p.str("new_scheduled_for")?.let {
            s.at = runCatching { Instant.parse(it) }.getOrNull()?.takeIf { t -> t.isAfter(Instant.now()) } ?: throw ApiError("INVALID_TIME")
            ctx.server.sendWhenDue(s)
        }
        obj()
    },
)

private fun Ctx.myScheduled(p: kotlinx.serialization.json.JsonObject): Scheduled =
    state.scheduled[p.need("scheduled_id")]?.takeIf { it.senderId == me.id } ?: throw ApiError("SCHEDULED_NOT_FOUND")

/** Posts [s] at its time, as its sender, unless it was cancelled or moved meanwhile. */
private fun StubServer.sendWhenDue(s: Scheduled) {
    val at = s.at
    scheduler.schedule(object : TimerTask() {
        override fun run() {
            val ctx = Ctx(this@sendWhenDue, null)
            synchronized(state) {
                if (state.scheduled[s.id] !== s || s.at != at) return
                state.scheduled -= s.id
                val chat = state.chats[s.chatId] ?: return
                ctx.user = state.users[s.senderId]
                if (s.senderId !in chat.members) return
                runCatching { ctx.post(chat, s.text, replyTo = s.replyTo) }
            }
            ctx.flush()
        }
    }, java.util.Date.from(at))
}

