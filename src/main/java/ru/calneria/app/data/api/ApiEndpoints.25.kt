package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

  /** Reads views_here and views_total for a single broadcast post; missing values count as 0. */
  suspend fun broadcastPostStats(sourceMessageId: String): BroadcastStatsDto {
    val resp = TransportManager.api.broadcastPostStats(sourceMessageId)
    requireOk(resp)
    return BroadcastStatsDto(
      resp["views_here"]?.jsonPrimitive?.longOrNull ?: 0L,
      resp["views_total"]?.jsonPrimitive?.longOrNull ?: 0L,
    )
  }

  /**
   * Paginated per-broadcast stats for the channel.
   * Returns an empty list when the response is not ok or has no posts.
   */
  suspend fun broadcastTopicStatsList(
    sourceTopicId: String,
    limit: Int = 50,
    beforeId: String? = null,
  ): List<BroadcastTopicStatsEntry> {
    val resp = TransportManager.api.broadcastTopicStatsList(sourceTopicId, limit, beforeId)
    // A missing or non-boolean "ok" counts as failure, so this returns an empty list the same way
    // as a real error.
    val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
    if (!ok) return emptyList()
    // If "posts" is absent the result is empty, but a "posts" value that is present and not an
    // array makes jsonArray throw.
    val arr = resp["posts"]?.jsonArray ?: return emptyList()
    // Entries that are not objects or lack source_message_id are skipped.
    return arr.mapNotNull { el ->
      val obj = el as? JsonObject ?: return@mapNotNull null
      // A missing posted_at becomes an empty string and missing view counts become 0. The two
      // subscriber counts stay null when absent.
      BroadcastTopicStatsEntry(
        obj["source_message_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
        obj["posted_at"]?.jsonPrimitive?.contentOrNull ?: "",
        obj["views_here"]?.jsonPrimitive?.longOrNull ?: 0L,
        obj["views_total"]?.jsonPrimitive?.longOrNull ?: 0L,
        obj["subscriber_count_at_post_time"]?.jsonPrimitive?.intOrNull,
        obj["current_subscriber_count"]?.jsonPrimitive?.longOrNull,
      )
    }
  }

  /**
   * Marks messages in a chat as viewed. Does nothing for an empty list;
   * throws with the server's error key when the response is not ok.
   */
  suspend fun chatMessagesMarkViewed(chatId: String, messageIds: List<String>) {
    // Returns before any request is sent.
    if (messageIds.isEmpty()) return
    val resp = TransportManager.api.chatMessagesMarkViewed(chatId, messageIds)
    val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
    if (!ok) {
      // Used when the server gives no "error" string.
      val errKey = resp["error"]?.jsonPrimitive?.contentOrNull ?: "MARK_VIEWED_FAILED"
      throw Exception(errKey)
    }
  }

  data class DraftRow(val chatId: String, val content: String, val updatedAt: String, val sourceDeviceId: String?)

  data class SelfJoinResp(val status: String, val participantId: String?)
}
