// Stands in for the app's server for local runs and tests (not the real server): polls attached to
// chats, channels, posts or messages (votes, revotes, voters, closing) and the user's support
// tickets with their messages.
package ru.calneria.stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class PollOpt(val id: String, val index: Int, val text: String, val correct: Boolean)

class Poll(
    val id: String, val creatorId: String, val question: String, val type: String, val anonymous: Boolean,
    val allowRevote: Boolean, val maxChoices: Int, val options: List<PollOpt>, val createdAt: String,
    val chatId: String?, val channelId: String?, val postId: String?, val messageId: String?,
) {
    var closed = false
    /** user id → chosen option ids */
    val votes = LinkedHashMap<String, List<String>>()
}

class Ticket(
    val id: String, val userId: String, val category: String, val subjectKind: String?, val subjectId: String?,
    val createdAt: String,
) {
    var lastMessageAt = createdAt
    var closedAt: String? = null
}

class TicketMessage(val id: String, val ticket: Ticket, val role: String, val senderId: String, val body: String, val createdAt: String)

/** Polls and support tickets in the server state. */
class PollSupportStore {
    val polls = LinkedHashMap<String, Poll>()
    val tickets = LinkedHashMap<String, Ticket>()
    val messages = ArrayList<TicketMessage>()
}

private val TICKET_CATEGORIES = setOf(
    "complaint_post", "complaint_comment", "complaint_dm", "complaint_group_msg", "complaint_profile", "complaint_blog",
    "complaint_audio_license", "complaint_promo", "request_birthdate_change", "request_payment",
    "request_account_recovery", "request_techbug", "request_other",
)

internal val pollSupportHandlers: Map<String, Handler> = mapOf(
    "create_poll" to { ctx, p ->
        val question = p.str("question")?.trim().orEmpty()
        val options = (p["options"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.filter { !it.str("text").isNullOrBlank() }.orEmpty()
        val type = p.str("poll_type") ?: "single"
        when {
            question.isEmpty() -> throw ApiError("POLL_QUESTION_EMPTY")
            options.size < 2 -> throw ApiError("POLL_TOO_FEW_OPTIONS")
            type !in setOf("single", "multiple", "quiz") -> throw ApiError("POLL_TYPE_INVALID")
            type == "quiz" && options.count { it.bool("correct") == true } != 1 -> throw ApiError("QUIZ_NEEDS_ONE_CORRECT")
        }
        p.str("chat_id")?.let { if (ctx.me.id !in (ctx.state.chats[it]?.members ?: emptySet<String>())) throw ApiError("CHAT_NOT_FOUND") }
        val poll = Poll(
            newId(), ctx.me.id, question, type, p.bool("is_anonymous") ?: false, p.bool("allow_revote") ?: false,
            if (type == "multiple") p.int("max_choices") ?: 0 else 1,
            options.mapIndexed { i, o -> PollOpt(newId(), i, o.str("text")!!.trim(), o.bool("correct") == true) },
            ctx.state.stamp(), p.str("chat_id"), p.str("channel_id"), p.str("post_id"), p.str("message_id"),
        )
        ctx.polls.polls[poll.id] = poll
        obj("poll" to ctx.pollJson(poll), "poll_id" to poll.id)
    },
    "get_poll" to { ctx, p -> ctx.pollJson(ctx.poll(p)) },
    "vote_poll" to { ctx, p ->
        val poll = ctx.poll(p)
        val chosen = p.strings("option_ids").distinct()
        val had = poll.votes[ctx.me.id]
        when {
            poll.closed -> throw ApiError("POLL_CLOSED")
            had != null && !poll.allowRevote -> throw ApiError("POLL_ALREADY_VOTED")
            chosen.any { id -> poll.options.none { it.id == id } } -> throw ApiError("POLL_OPTION_NOT_FOUND")
            poll.type != "multiple" && chosen.size > 1 -> throw ApiError("POLL_ONE_CHOICE_ONLY")
            poll.maxChoices > 0 && chosen.size > poll.maxChoices -> throw ApiError("POLL_TOO_MANY_CHOICES")
        }
        // An empty choice withdraws the vote, which a revote starts with.
        if (chosen.isEmpty()) poll.votes -= ctx.me.id else poll.votes[ctx.me.id] = chosen
        obj()
    },
    "unvote_poll" to { ctx, p ->
        val poll = ctx.poll(p)
        if (!poll.allowRevote || poll.closed) throw ApiError("POLL_REVOTE_NOT_ALLOWED")
        poll.votes -= ctx.me.id
        obj()
    },
    "get_poll_voters" to { ctx, p ->
        val poll = ctx.poll(p)
        if (poll.anonymous) throw ApiError("anonymous_poll")
        val option = p.need("option_id")
        obj("voters" to poll.votes.filterValues { option in it }.keys.map {
            obj("user_id" to it, "display_name" to ctx.state.users[it]?.displayName)
        })
    },
    "close_poll" to { ctx, p -> ctx.ownPoll(p).closed = true; obj() },
    "delete_poll" to { ctx, p -> ctx.polls.polls -= ctx.ownPoll(p).id; obj() },
    "support_create" to { ctx, p ->
        val category = p.need("category").also { if (it !in TICKET_CATEGORIES) throw ApiError("SUPPORT_CATEGORY_INVALID") }
        val body = p.str("body")?.trim().orEmpty().ifEmpty { throw ApiError("SUPPORT_BODY_EMPTY") }
        val ticket = Ticket(newId(), ctx.me.id, category, p.str("subject_kind"), p.str("subject_id"), ctx.state.stamp())
        ctx.polls.tickets[ticket.id] = ticket
        ctx.polls.messages += TicketMessage(newId(), ticket, "reporter", ctx.me.id, body, ticket.createdAt)
        obj("ticket_id" to ticket.id)
    },
    "support_user_list_my_tickets" to { ctx, p ->
        val open = when (p.str("status")) { "open" -> true; "closed" -> false; else -> null }
        obj("tickets" to ctx.polls.tickets.values.filter { it.userId == ctx.me.id && (open == null || open == (it.closedAt == null)) }
            .map { ticketJson(it) })
    },
    "support_user_view_ticket" to { ctx, p ->
        val ticket = ctx.ticket(p)
        obj("ticket" to ticketJson(ticket), "messages" to ctx.polls.messages.filter { it.ticket === ticket }.map {
            obj("id" to it.id, "sender_role" to it.role, "sender_id" to it.senderId, "body" to it.body, "created_at" to it.createdAt)
        })
    },
    "support_append" to { ctx, p ->
        val ticket = ctx.ticket(p)
        if (ticket.closedAt != null) throw ApiError("TICKET_CLOSED")
        val body = p.str("body")?.trim().orEmpty().ifEmpty { throw ApiError("SUPPORT_BODY_EMPTY") }
        val m = TicketMessage(newId(), ticket, "reporter", ctx.me.id, body, ctx.state.stamp())
        ctx.polls.messages += m
        ticket.lastMessageAt = m.createdAt
        obj("message_id" to m.id)
    },
)

internal val Ctx.polls get() = state.pollSupport

private fun Ctx.poll(p: JsonObject) = polls.polls[p.need("poll_id")] ?: throw ApiError("POLL_NOT_FOUND")
private fun Ctx.ownPoll(p: JsonObject) = poll(p).also { if (it.creatorId != me.id) throw ApiError("FORBIDDEN") }
private fun Ctx.ticket(p: JsonObject) = polls.tickets[p.need("ticket_id")]?.takeIf { it.userId == me.id }
    ?: throw ApiError("TICKET_NOT_FOUND")

/** Correct answers of a quiz are shown only to those who voted. */
private fun Ctx.pollJson(poll: Poll): JsonObject {
    val mine = poll.votes[me.id].orEmpty()
    return obj(
        "id" to poll.id, "creator_id" to poll.creatorId, "question" to poll.question, "poll_type" to poll.type,
        "is_anonymous" to poll.anonymous, "allows_revote" to poll.allowRevote, "max_choices" to poll.maxChoices,
        "is_closed" to poll.closed, "created_at" to poll.createdAt, "chat_id" to poll.chatId,
        "channel_id" to poll.channelId, "post_id" to poll.postId, "message_id" to poll.messageId,
        "total_voters" to poll.votes.size, "my_votes" to mine,
        "options" to poll.options.map { o ->
            obj("id" to o.id, "option_index" to o.index, "option_text" to o.text,
                "correct" to (o.correct && mine.isNotEmpty()), "vote_count" to poll.votes.values.count { o.id in it })
        },
    )
}

private fun ticketJson(t: Ticket) = obj(
    "id" to t.id, "category" to t.category, "state" to if (t.closedAt == null) "open" else "closed", "tier" to "L1",
    "subject_kind" to t.subjectKind, "subject_id" to t.subjectId, "created_at" to t.createdAt,
    "last_message_at" to t.lastMessageAt, "closed_at" to t.closedAt,
)
