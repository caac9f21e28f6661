// Stands in for the app's server for local runs and tests (not the real server): the handler
// registry, the request context, the in-memory state and the JSON helpers the areas share.
package ru.calneria.stub

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** A handler gets the request payload and returns the response fields; `ok: true` is added for it. */
typealias Handler = (Ctx, JsonObject) -> JsonObject

/** Wire method → handler. Each area keeps its map in a file of its own and adds it here. */
internal val handlers: Map<String, Handler> =
    accountHandlers + chatHandlers + mediaHandlers + pushHandlers + callHandlers + callsExtraHandlers + blogHandlers + docHandlers + pollSupportHandlers + favoritesHandlers + chatListHandlers + chatAdminHandlers + chatScreenHandlers + chatInfoHandlers + businessHandlers + settingsHandlers + altChannelHandlers

/** Methods answered without a session token in the payload (a valid one still binds the connection). */
internal val openMethods = setOf("register", "login", "ping", "push2_register", "get_alt_channels")

/** Thrown by a handler: the client gets `ok: false` with this error code. */
class ApiError(val code: String) : RuntimeException(code)

/** One request: who asks, on which connection, and the events to send once the response is out. */
class Ctx internal constructor(internal val server: StubServer, internal val conn: Conn?) {
    internal val state get() = server.state
    var user: User? = null
    val me: User get() = user ?: throw ApiError("AUTH_REQUIRED")
    private val outbox = ArrayList<() -> Unit>()

    /** Pushes an event frame to every connection of [userIds]; [skipOwn] leaves out the asking connection. */
    fun emit(userIds: Iterable<String>, method: String, payload: JsonObject, skipOwn: Boolean = false) {
        val targets = userIds.toSet()
        val except = if (skipOwn) conn else null
        outbox += {
            server.conns.filter { it.userId in targets && it !== except }
                .forEach { it.send(0, "event", method, payload) }
        }
    }

    /** Sends a push2 wake to the WebSockets of [userIds]. */
    fun wake(userIds: Iterable<String>, wake: JsonObject) {
        val targets = userIds.toSet()
        outbox += { server.push2.send(targets, wake) }
    }

    internal fun flush() = outbox.forEach { it() }
}

class User(val id: String, val email: String, val password: String, var displayName: String) {
    val blocked = LinkedHashSet<String>()
    val friends = LinkedHashSet<String>()
    var showTypingGlobal = true
    /** chat id → whether the user shows typing there */
    val showTypingPerChat = HashMap<String, Boolean>()
    /** Order of the media gallery's sections; empty until set. */
    var mediaPanelOrder = emptyList<String>()
    /** The e-mail is the login, so it serves as the unique user name too. */
    val username get() = email
    var lastSeenAt: String? = null
    /** Fields of the last set_call_prefs. */
    var callPrefs = JsonObject(emptyMap())
    /** Connected through a backup channel (fallback_enter … fallback_exit). */
    var onFallback = false
    /** Profile fields, privacy, friends, folders and favorites (Settings.kt, Favorites.kt). */
    val settings = UserSettings()
}

/** Everything the server knows; handlers touch it only under its lock. */
class State {
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()
    val chats = LinkedHashMap<String, Chat>()
    val messages = HashMap<String, Message>()
    /** "userId/chatId" → draft */
    val drafts = HashMap<String, Draft>()
    /** "userId/chatId" → until ("forever" or a time stamp) */
    val mutedChats = HashMap<String, String>()
    val stickerPacks = LinkedHashMap<String, StickerPack>()
    val scheduled = LinkedHashMap<String, Scheduled>()
    val files = HashMap<String, StoredFile>()
    val uploads = HashMap<String, Upload>()
    val devices = LinkedHashMap<String, Device>()
    /** push2 token → user id */
    val push2Tokens = HashMap<String, String>()
    val calls = HashMap<String, Call>()
    /** data plane token (hex) → call leg */
    val dataTokens = HashMap<String, Leg>()
    /** report_violation: user id, kind and the details sent. */
    val violations = ArrayList<JsonObject>()
    val business = BusinessState()
    val blogs = BlogStore()
    val docs = DocStore()
    val pollSupport = PollSupportStore()
    private var lastStamp = Instant.EPOCH

    fun userByToken(token: String?) = sessions[token]?.let { users[it] }
    fun user(id: String?) = users[id] ?: throw ApiError("USER_NOT_FOUND")

    /** Current time, strictly increasing, as fixed-width ISO-8601 so stamps also sort as text. */
    fun stamp(): String {
        var t = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        if (!t.isAfter(lastStamp)) t = lastStamp.plusMillis(1)
        lastStamp = t
        return iso(t)
    }
}

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val random = SecureRandom()

fun iso(t: Instant): String = ISO.format(t)
fun newId(): String = UUID.randomUUID().toString()
fun hexToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

fun ok(fields: JsonObject) = JsonObject(mapOf("ok" to JsonPrimitive(true)) + fields)
fun fail(code: String) = obj("ok" to false, "error" to code)

/** A JSON object of the pairs whose value is not null. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::json))
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError("MISSING_" + key.uppercase())
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
