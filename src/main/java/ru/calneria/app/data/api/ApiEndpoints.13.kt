package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {
    /**
     * Extra server fields are ignored. A null or unknown value for a field that has a default
     * takes that default instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    suspend fun rejectCall(callId: String?) { TransportManager.api.callReject(callId) }
    suspend fun endCall(callId: String?) { TransportManager.api.callEnd(callId) }

    // ── TURN + signaling ─────────────────────────────────────

    suspend fun getIncomingCall() = json.decodeFromJsonElement<IncomingCallResponse>(
        TransportManager.api.getIncomingCalls())

    /**
     * Get TURN/STUN config from the transport's TURN credentials.
     * Returns a response with ok = false if the request or parsing fails.
     */
    suspend fun getTurnConfig(): TurnConfigResponse {
        // Every Exception, including a parse error, is caught here. Callers never get a throw and
        // must check ok.
        return try {
            val creds = TransportManager.api.getTurnCredentials()
            // A missing key gives an empty list. A value that is not a string array throws and
            // yields ok = false.
            val urls = creds["urls"]?.let { Json.decodeFromJsonElement<List<String>>(it) } ?: emptyList()
            val stunUrls = creds["stun_urls"]?.let { Json.decodeFromJsonElement<List<String>>(it) } ?: emptyList()
            TurnConfigResponse(
                ok = true,
                turn = TurnServer(
                    urls = urls,
                    username = creds["username"]?.jsonPrimitive?.contentOrNull ?: "",
                    credential = creds["credential"]?.jsonPrimitive?.contentOrNull ?: ""
                ),
                stun = StunServer(urls = stunUrls)
            )
        } catch (e: Exception) {
            android.util.Log.w("ApiEndpoints", "getTurnConfig failed: ${e.message}")
            TurnConfigResponse(ok = false)
        }
    }

    suspend fun getCallStatus(callId: String?): String {
        return "unknown"
    }

    // ── In-transport media ──────────────────────────────

    suspend fun uploadMedia(chatId: String, fileBytes: ByteArray, fileName: String, mimeType: String, caption: String? = null, mediaGroupId: String? = null, replyTo: String? = null): MessageItem {
        // NO_WRAP keeps the payload on one line with no newlines.
        val b64 = android.util.Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP)
        val resp = TransportManager.api.sendMediaMessage(chatId, fileName, mimeType, b64, caption ?: "", mediaGroupId, replyTo)
        // A response without "message" throws instead of returning a blank item.
        return json.decodeFromJsonElement(resp["message"] ?: throw Exception("Пустой ответ"))
    }

    /** Builds the full media URL by prefixing the server URL. */
    fun getMediaUrl(mediaPath: String): String = ApiClient.getServerUrl() + mediaPath

    /** Download media bytes for the given media id or path. */
    suspend fun downloadMediaBytes(mediaId: String): ByteArray {
        // Keeps only the text after the last '/', so "files/abc/x1" becomes "x1" and a bare id
        // passes through unchanged. A trailing slash leaves it empty, which throws.
        val id = mediaId.substringAfterLast("/").trim()
        if (id.isEmpty()) throw Exception("Empty media ID")
        val resp = TransportManager.api.getChatFile(id)
        val dataB64 = (resp["data"] as? JsonPrimitive)?.contentOrNull
            ?: throw Exception("No data in response")
        return android.util.Base64.decode(dataB64, android.util.Base64.DEFAULT)
    }

    // ── Friends ──────────────────────────────────────

    /** Toggles the friend state of the given user. */
    suspend fun toggleFriend(userId: String): FriendToggleResponse {
        val resp = TransportManager.api.friendToggle(userId)
        return json.decodeFromJsonElement(resp)
    }

    /** Check whether the target user is already in the caller's friends list. */
    suspend fun checkFriend(userId: String): FriendCheckResponse {
        val resp = TransportManager.api.friendCheck(userId)
        return json.decodeFromJsonElement(resp)
    }

    /** Fetch full friends list. */
    suspend fun getFriends(): List<FriendItem> {
        val resp = TransportManager.api.getFriends()
        // A missing "friends" key returns an empty list instead of an error.
        val friendsArr = resp["friends"] ?: return emptyList()
        return json.decodeFromJsonElement(friendsArr)
    }

    /** Fetch call history. */
    suspend fun getCallHistory(limit: Int = 50): List<CallHistoryItem> {
        val resp = TransportManager.api.getCallHistory(limit)
        val callsArr = resp["calls"] ?: return emptyList()
        return json.decodeFromJsonElement(callsArr)
    }
}
