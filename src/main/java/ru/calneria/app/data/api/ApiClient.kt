/*
 * Holds the server address, persisted in SharedPreferences, and an in-memory session token, and
 * exposes Api for search and direct-chat requests. Every Api call sends a named method with a JSON
 * payload through TransportManager.transport.sendRequest. The reply payload goes through
 * ApiEndpoints.requireOk and is then mapped by hand into hit lists or decoded into DmResponse.
 * Until init runs, serverUrl stays at the built-in default.
 */
package ru.calneria.app.data.api

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.ChatSearchHit
import ru.calneria.app.ui.chats.MessageSearchHit

/**
 * Адрес сервера (`http[s]://host[:port]`, из него берётся хост TCP-транспорта) и токен сессии.
 * [api] — поиск и создание диалога, теми же кадрами TCP, что и [TransportManager.api].
 */
object ApiClient {
    private const val PREFS = "calneria_server"
    private const val KEY_SERVER_URL = "server_url"
    // Тот же хост, что у TransportManager.host по умолчанию.
    private const val DEFAULT_SERVER_URL = "http://chat-server.example"

    /**
     * Volatile makes a write from one thread visible to readers on others. The private setter
     * keeps every change inside init and setServerUrl.
     */
    @Volatile
    var serverUrl: String = DEFAULT_SERVER_URL
        private set

    @Volatile
    var sessionToken: String? = null
        private set

    fun init(context: Context) {
        // If no address was ever saved, the default is used again.
        serverUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL
    }

    /**
     * The property's own getter already has the JVM name getServerUrl, so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("serverUrlValue")
    fun getServerUrl(): String = serverUrl

    /** Сохраняет адрес; следующее подключение транспорта идёт уже на его хост. */
    fun setServerUrl(context: Context, url: String) {
        serverUrl = url
        // The in-memory value is set first. apply() writes to disk asynchronously, so readers in
        // this process see the new address at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SERVER_URL, url).apply()
    }

    /** Токен хранит AuthRepository; здесь — только копия в памяти. */
    fun setSessionToken(context: Context, token: String?) {
        sessionToken = token
    }

    val api = Api()

    class Results<T>(val results: List<T>)
    class Items<T>(val items: List<T>)
    /**
     * Only id is required. A reply without recipient decodes with an empty username.
     */
    @Serializable
    class DmResponse(val id: String, val recipient: RecipientRequest = RecipientRequest())

    class Api {
        // Extra fields in the server reply are ignored instead of making createDm fail.
        private val json = Json { ignoreUnknownKeys = true }

        suspend fun searchUsers(q: String) = Results(ApiEndpoints.searchUsers(q))

        // Entries without a string id are dropped. Other fields fall back, so {"id":"7"} becomes
        // ChatSearchHit("7", "Чат", "group", 0, ""). A non-integer member_count also gives 0.
        suspend fun searchChats(q: String) = Items(objects(request("search_chats", query(q))["chats"]).mapNotNull { o ->
            ChatSearchHit(
                o.str("id") ?: return@mapNotNull null,
                o.str("name") ?: "Чат",
                o.str("chat_type") ?: "group",
                o["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
                o.str("slug") ?: "",
            )
        })

        suspend fun searchMessages(q: String) = Items(objects(request("search_messages", query(q))["messages"]).mapNotNull { o ->
            MessageSearchHit(
                o.str("id") ?: return@mapNotNull null,
                o.str("chat_id") ?: "",
                o.str("sender_name") ?: "",
                o.str("text") ?: "",
                o.str("created_at") ?: "",
            )
        })

        // The request is encoded to a JSON object, and the reply payload is decoded to DmResponse.
        // A reply without id throws a serialization exception.
        suspend fun createDm(req: RecipientRequest): DmResponse =
            json.decodeFromJsonElement(DmResponse.serializer(), request("create_dm", json.encodeToJsonElement(req).jsonObject))

        // The payload goes to requireOk before it is returned, so any exception raised there
        // reaches the caller instead of a result.
        private suspend fun request(method: String, payload: JsonObject): JsonObject =
            TransportManager.transport.sendRequest(method, payload).payload.also { ApiEndpoints.requireOk(it) }

        private fun query(q: String) = buildJsonObject { put("query", q) }

        // A missing or non-array value gives an empty list, and elements that are not objects are
        // skipped.
        private fun objects(arr: Any?) = (arr as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

        // A missing key or a JSON null gives null. A nested object or array under the key makes
        // jsonPrimitive throw.
        private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    }
}
