// Stands in for the app's server for local runs and tests (not the real server): a user's backup
// channel mode (fallback_enter/exit, told to the users who share a chat with them as user_fallback),
// video calls refused while either party is on it, and the client's reports of rejected uploads.
package ru.calneria.stub

import kotlinx.serialization.json.JsonObject

internal val callsExtraHandlers: Map<String, Handler> = mapOf(
    "fallback_enter" to { ctx, _ -> ctx.setFallback(true); obj() },
    "fallback_exit" to { ctx, _ -> ctx.setFallback(false); obj() },
    // Wraps the core's call_request: no video while the caller or the callee is on a backup channel.
    "call_request" to { ctx, p ->
        if (p.bool("is_video") == true) {
            if (ctx.me.onFallback) throw ApiError("caller_on_fallback_video")
            if (ctx.state.users[p.str("callee_id")]?.onFallback == true) throw ApiError("callee_on_fallback_video")
        }
        callHandlers.getValue("call_request")(ctx, p)
    },
    "report_violation" to { ctx, p ->
        ctx.state.violations += JsonObject(obj("user_id" to ctx.me.id) + (p - "token"))
        obj()
    },
)

private fun Ctx.setFallback(active: Boolean) {
    if (me.onFallback == active) return
    me.onFallback = active
    val peers = state.chats.values.filter { me.id in it.members }.flatMap { it.members }.toSet() - me.id
    emit(peers, "user_fallback", obj("user_id" to me.id, "active" to active))
}
