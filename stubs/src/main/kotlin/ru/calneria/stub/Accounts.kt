// Stands in for the app's server for local runs and tests (not the real server): accounts and
// sessions, profiles, user search, presence and the blacklist.
package ru.calneria.stub

import kotlinx.serialization.json.JsonObject

internal val accountHandlers: Map<String, Handler> = mapOf(
    "ping" to { _, _ -> obj() },
    "register" to { ctx, p ->
        val email = p.need("email").trim().lowercase()
        val password = p.need("password")
        val name = p.need("display_name").trim()
        if (ctx.state.users.values.any { it.email == email }) throw ApiError("EMAIL_TAKEN")
        val user = User(newId(), email, password, name)
        ctx.state.users[user.id] = user
        ctx.session(user)
    },
    "login" to { ctx, p ->
        val email = p.need("email").trim().lowercase()
        val user = ctx.state.users.values.find { it.email == email && it.password == p.str("password") }
            ?: throw ApiError("INVALID_CREDENTIALS")
        ctx.session(user)
    },
    "token_auth" to { ctx, _ -> obj("user_id" to ctx.me.id, "display_name" to ctx.me.displayName) },
    "logout" to { ctx, p ->
        ctx.state.sessions.remove(p.str("token"))
        ctx.conn?.let { ctx.server.bind(ctx, it, null) }
        obj()
    },
    "get_profile" to { ctx, _ -> obj("profile" to ctx.profile(ctx.me) + obj("email" to ctx.me.email)) },
    "get_user_profile" to { ctx, p -> obj("profile" to ctx.profile(ctx.state.user(p.need("user_id")))) },
    "get_user" to { ctx, p -> ctx.profile(ctx.state.user(p.need("user_id"))) },
    "get_user_presence" to { ctx, p ->
        obj("presence" to p.strings("user_ids").mapNotNull { ctx.state.users[it] }.map { u ->
            obj("user_id" to u.id, "online" to ctx.server.online(u.id), "last_seen_at" to u.lastSeenAt)
        })
    },
    "search_users" to { ctx, p ->
        val q = p.str("query")?.trim()?.lowercase().orEmpty()
        val found = if (q.isEmpty()) emptyList() else ctx.state.users.values.filter {
            it.id != ctx.me.id && (q in it.displayName.lowercase() || q in it.email)
        }
        obj("users" to found.take(50).map {
            obj("id" to it.id, "user_id" to it.id, "display_name" to it.displayName, "email" to it.email,
                "username" to it.username, "is_contact" to (it.id in ctx.me.friends))
        })
    },
    "get_blacklist" to { ctx, _ ->
        obj("blocked" to ctx.me.blocked.mapNotNull { ctx.state.users[it] }.map {
            obj("user_id" to it.id, "display_name" to it.displayName)
        })
    },
    "block_user" to { ctx, p ->
        val target = ctx.state.user(p.need("user_id"))
        if (target.id == ctx.me.id) throw ApiError("CANNOT_BLOCK_SELF")
        ctx.me.blocked += target.id
        obj()
    },
    "unblock_user" to { ctx, p -> ctx.me.blocked -= p.need("user_id"); obj() },
    "is_blocked" to { ctx, p -> obj("blocked" to (p.need("user_id") in ctx.me.blocked)) },
)

/** Opens a session for [user] and binds the asking connection to it. */
internal fun Ctx.session(user: User): JsonObject {
    val token = hexToken()
    state.sessions[token] = user.id
    this.user = user
    conn?.let { server.bind(this, it, user.id) }
    return obj("session_token" to token, "user_id" to user.id, "display_name" to user.displayName)
}

internal fun Ctx.profile(u: User) = JsonObject(obj(
    "id" to u.id, "user_id" to u.id, "display_name" to u.displayName,
    "online" to server.online(u.id), "last_seen_at" to u.lastSeenAt,
) + profileFields(u))

/** Tells the users who share a chat with [userId] that it came online (first connection) or went offline (last one). */
internal fun Ctx.presence(userId: String, online: Boolean) {
    val count = server.conns.count { it.userId == userId }
    val user = state.users[userId] ?: return
    if (count != (if (online) 1 else 0)) return
    if (!online) user.lastSeenAt = state.stamp()
    val contacts = state.chats.values.filter { userId in it.members }.flatMap { it.members }.toSet() - userId
    emit(contacts, if (online) "user_online" else "user_offline", obj("user_id" to userId, "last_seen_at" to user.lastSeenAt))
}
