package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {
    /**
     * ignoreUnknownKeys keeps decoding working when the server adds fields. coerceInputValues
     * swaps a null or unknown enum value for the property's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // ── Mute / Pin ───────────────────────────────────────────────────────

    suspend fun muteChat(chatId: String, muted: Boolean, until: String? = null): MuteResponse {
        // An empty value unmutes; muting without an end time sends "forever"
        val untilVal = if (muted) (until ?: "forever") else ""
        val json = TransportManager.api.muteChat(chatId, untilVal)
        // Only a primitive whose content is "true" counts as success. A missing key, JSON null or
        // "false" gives false, and an object or array under "ok" throws.
        return MuteResponse(ok = json["ok"]?.jsonPrimitive?.contentOrNull == "true")
    }

    suspend fun pinChat(chatId: String): Boolean {
        val json = TransportManager.api.pinChat(chatId)
        return json["ok"]?.jsonPrimitive?.contentOrNull == "true"
    }

    suspend fun unpinChat(chatId: String): Boolean {
        val json = TransportManager.api.unpinChat(chatId)
        return json["ok"]?.jsonPrimitive?.contentOrNull == "true"
    }

    suspend fun getMuteStatus(chatId: String): MuteStatusResponse {
        val json = TransportManager.api.getMuteStatus(chatId)
        return MuteStatusResponse(muted = json["muted"]?.jsonPrimitive?.contentOrNull == "true")
    }

    suspend fun getFavorites(): FavoritesResponse {
        val raw = TransportManager.api.getFavorites()
        return json.decodeFromJsonElement(FavoritesResponse.serializer(), raw)
    }

    suspend fun saveToFavorites(text: String, forwardId: String? = null): MessageItem {
        val json = TransportManager.api.saveFavorite(text, forwardId)
        // A reply without "message" fails loudly instead of yielding an empty item.
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        // The local val json shadows the object's Json decoder, so this.json is needed here.
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    suspend fun deleteFavorite(messageId: String) {
        TransportManager.api.deleteFavorite(messageId)
    }

    // ── Messages ─────────────────────────────────────────────────────────

    suspend fun editMessage(messageId: String, newText: String) {
        TransportManager.api.editMessage(messageId, newText)
    }

    suspend fun deleteMessage(chatId: String, messageId: String) {
        TransportManager.api.deleteMessage(chatId, messageId)
    }

    suspend fun dismissServiceHint(messageId: String) {
        TransportManager.api.dismissServiceHint(messageId)
    }

    suspend fun uploadVoice(chatId: String, audioBytes: ByteArray, durationMs: Int, waveform: List<Float>, replyTo: String? = null): MessageItem {
        // NO_WRAP keeps line breaks out of the JSON string. Base64 turns every 3 bytes into 4
        // characters, so 30,000 bytes become 40,000.
        val b64 = android.util.Base64.encodeToString(audioBytes, android.util.Base64.NO_WRAP)
        // The file name and MIME type are always voice.ogg and audio/ogg, whatever the bytes hold.
        val json = TransportManager.api.sendVoiceMessage(chatId, "voice.ogg", "audio/ogg", b64, durationMs, replyTo)
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    suspend fun uploadCircle(chatId: String, videoBytes: ByteArray, durationMs: Long, replyTo: String? = null): MessageItem {
        val b64 = android.util.Base64.encodeToString(videoBytes, android.util.Base64.NO_WRAP)
        val json = TransportManager.api.sendCircleMessage(chatId, b64, durationMs, replyTo)
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    // ── Звонки ─────────────────────────────────────────────────────────────

    suspend fun requestCall(calleeId: String, isVideo: Boolean = false): CallRequestResponse {
        val raw = TransportManager.api.callRequest(calleeId, isVideo)
        return json.decodeFromJsonElement(CallRequestResponse.serializer(), raw)
    }

    /**
     * The reply is returned undecoded and left to the caller to read.
     */
    suspend fun acceptCall(callId: String): JsonObject {
        return TransportManager.api.callAccept(callId)
    }

}
