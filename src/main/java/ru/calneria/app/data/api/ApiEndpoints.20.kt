package ru.calneria.app.data.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Suspending endpoints that forward requests to the transport API and read the JSON replies.
object ApiEndpoints {
    /**
     * Extra server fields are skipped. With coerceInputValues, a null or unknown enum value falls
     * back to the property default where one exists.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * Request a birth date change. Returns request_id.
     */
    suspend fun profileRequestBirthDateChange(newDate: String, reason: String?): String? {
        val r = TransportManager.api.profileRequestBirthDateChange(newDate, reason)
        // Returns null when the field is absent or JSON null.
        return r["request_id"]?.jsonPrimitive?.contentOrNull
    }

    // ── Paid blog subscriptions ──────────────────────────────

    /** Subscribe to a paid blog. */
    suspend fun blogPaidSubscribe(blogId: String, paymentToken: String? = null) {
        TransportManager.api.blogPaidSubscribe(blogId, paymentToken)
    }

    /** Cancel a paid subscription. */
    suspend fun blogPaidCancel(paidSubscriptionId: String) {
        TransportManager.api.blogPaidCancel(paidSubscriptionId)
    }

    /** Returns true when the current user can see the blog's paid posts.
     *  Accepts "true" or any strict boolean true in `can_access`; anything
     *  else, or a missing field, counts as false. */
    suspend fun blogPaidCanAccess(blogId: String): Boolean {
        val r = TransportManager.api.blogPaidCanAccess(blogId)
        return r["can_access"]?.jsonPrimitive?.contentOrNull
            ?.let { it == "true" || it.toBooleanStrictOrNull() == true } ?: false
    }

    /** Returns your own paid subscriptions. */
    suspend fun blogPaidListMine(): List<BlogPaidSubscriptionModel> {
        val r = TransportManager.api.blogPaidListMine()
        // Only a missing key yields the empty list. Any value that is present, JSON null included,
        // goes to the decoder, which throws unless it is an array.
        val list = (r["paid_subscriptions"] as? JsonElement) ?: return emptyList()
        return json.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(BlogPaidSubscriptionModel.serializer()),
            list,
        )
    }

    /** Owner stats for a paid blog. Returns the raw envelope. */
    suspend fun blogPaidStatsForOwner(blogId: String): JsonObject =
        TransportManager.api.blogPaidStatsForOwner(blogId)

    // ── User interaction settings and blocking ───────────────────────────

    suspend fun userSettingsGetInteractions(): JsonObject =
        TransportManager.api.userSettingsGetInteractions()

    suspend fun userSettingsSetInteractions(settings: JsonObject) {
        TransportManager.api.userSettingsSetInteractions(settings)
    }

    suspend fun userSettingsBlockUser(targetUserId: String) {
        TransportManager.api.userSettingsBlockUser(targetUserId)
    }

    suspend fun userSettingsUnblockUser(targetUserId: String) {
        TransportManager.api.userSettingsUnblockUser(targetUserId)
    }

    suspend fun userSettingsListBlocked(): List<String> {
        val r = TransportManager.api.userSettingsListBlocked()
        // A missing or non-array field gives an empty list. JSON null entries are dropped, but an
        // object entry makes jsonPrimitive throw.
        return (r["blocked"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
    }

    suspend fun blogUserGetDisableAutosave(): Boolean {
        val r = TransportManager.api.blogUserGetDisableAutosave()
        val v = r["disabled"]?.jsonPrimitive?.contentOrNull
        // toBooleanStrictOrNull is case-sensitive, so "TRUE" or "1" reads as not disabled.
        return v != null && v.toBooleanStrictOrNull() == true
    }

    suspend fun blogUserSetDisableAutosave(disabled: Boolean) {
        TransportManager.api.blogUserSetDisableAutosave(disabled)
    }

    // ── Blog notification prefs ─────────────────────

    suspend fun blogUserGetNotificationPrefs(): JsonObject =
        TransportManager.api.blogUserGetNotificationPrefs()

    suspend fun blogUserSetNotificationPrefs(prefs: JsonObject) {
        TransportManager.api.blogUserSetNotificationPrefs(prefs)
    }

    // ── Scheduled messages — server-side queue ───

    /** Queues a message for the server scheduler to deliver at
     *  `scheduledFor`. Returns the scheduled_id the server assigned.
     *  Throws on transport / server error. */
    suspend fun scheduleMessage(
        chatId: String,
        contentType: String,
        text: String,
        mediaPayload: JsonObject? = null,
        scheduledFor: String,
        replyTo: String? = null,
    ): String {
        val r = TransportManager.api.scheduleMessage(chatId, contentType, text, mediaPayload, scheduledFor, replyTo)
        // A missing ok, or one that is not a boolean, counts as failure.
        val ok = r["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = r["error"]?.jsonPrimitive?.contentOrNull ?: "unknown"
            throw Exception(err)
        }
        // Success without an id still throws, so callers never receive a scheduled message they
        // cannot refer to.
        return r["scheduled_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("no scheduled_id in response")
    }

    /** Pull scheduled messages for a chat. */
    suspend fun listScheduledMessages(chatId: String): List<JsonObject> {
        val r = TransportManager.api.listScheduledMessages(chatId)
        // This follows the same rule as the paid list: only an absent key returns empty, and every
        // item must be a JSON object.
        val items = r["items"] as? JsonElement ?: return emptyList()
        return json.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(JsonObject.serializer()),
            items,
        )
    }

}
