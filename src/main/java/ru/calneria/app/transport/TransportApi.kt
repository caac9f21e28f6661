/*
 * Wraps each server method in one suspend function that builds a JSON payload and sends it through
 * the shared transport. Every wrapper goes through the private call helper. The helper first
 * flattens an optional merge object, then adds the named fields, converting Kotlin values through
 * json and dropping any field whose value is Kotlin null. A raw call always gets the reply back
 * whole. A non-raw call gets it back only when ok does not read as false; otherwise it throws
 * ApiException with the error string. A few wrappers reduce the reply, using the private bool and
 * str readers, to ChatTypingSettings, PresenceInfo, a Boolean or a String.
 */
package ru.calneria.app.transport

import android.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.calneria.app.data.api.CreatePollRequest
import ru.calneria.app.data.api.PresenceInfo

/**
 * Вызовы сервера поверх [TcpTransport]: один запрос на метод, результат — payload ответа.
 * Метод на проводе — snake_case имени функции, ключи payload — snake_case параметров.
 * Ключ token занят токеном сессии (его добавляет [TcpTransport]), другие токены идут под своими именами.
 */
class TransportApi(private val transport: TcpTransport) {

    /**
     * Отправляет запрос. Пара со значением null не отправляется (JsonNull уходит как null),
     * поля [merge] вливаются в payload плоско. Ответ с ok=false бросает [ApiException] с кодом
     * ошибки, кроме [raw]-вызовов, где ok читает вызывающий.
     */
    private suspend fun call(
        method: String,
        vararg fields: Pair<String, Any?>,
        merge: JsonObject? = null,
        raw: Boolean = false,
    ): JsonObject {
        // Merge entries are written first, so a named field with the same key replaces the merged
        // value. For example, merge {"post_id":"x","title":"t"} plus "post_id" to "p1" sends
        // post_id "p1" and title "t". Merged values that are JsonNull are not filtered and reach
        // the server as explicit nulls.
        val payload = buildJsonObject {
            // A null merge and an empty merge add nothing, so wrappers without merge send only
            // their named fields; entries are written in the JsonObject's own iteration order.
            merge?.forEach { (k, v) -> put(k, v) }
            // A Kotlin null here means "leave the key out", which is how optional parameters
            // become absent keys. To send a JSON null, a wrapper passes JsonNull, which is a
            // non-null object and passes this check. For example, "cursor" to null sends no cursor
            // key, while "label" to JsonNull sends "label": null.
            for ((k, v) in fields) if (v != null) put(k, json(v))
        }
        // The method name and the built payload go to the transport as one request, and only the
        // payload of the reply is kept. Any exception thrown by the transport propagates
        // unchanged, because nothing here catches it.
        val resp = transport.sendRequest(method, payload).payload
        // This throws only when ok is a primitive that reads as false. A missing ok, JsonNull, an
        // object or an array under ok all fall through and count as success. Raw calls skip the
        // check entirely.
        if (!raw && (resp["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            // The error field becomes the exception's code. When error is missing, JsonNull or not
            // a primitive, the literal UNKNOWN is used, so the exception always carries a non-null
            // string.
            throw ApiException((resp["error"] as? JsonPrimitive)?.contentOrNull ?: "UNKNOWN")
        }
        // For raw calls this is the whole reply, including ok and error, which the caller must
        // inspect itself. For non-raw calls it is the same object, reached only when ok was not
        // false.
        return resp
    }

    /**
     * JsonElement values pass through untouched; a JsonArray matches here before the Iterable
     * branch, so it is not rebuilt. Strings, numbers and booleans become primitives. Any other
     * value is cast to Iterable and converted element by element, recursively, so nested lists
     * become nested arrays. Values of other types, such as a Map, a Pair or a ByteArray, fail that
     * cast with ClassCastException.
     */
    private fun json(v: Any?): JsonElement = when (v) {
        // Reached only from the recursive map, because call drops null fields before converting
        // them. For example, listOf("a", null) becomes ["a", null].
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonArray((v as Iterable<*>).map(::json))
    }

    /**
     * Raw, so a refused add comes back with ok=false and its error in the result instead of
     * throwing. Both ids are required and always sent.
     */
    suspend fun addChatMember(chatId: String, userId: String) =
        call("add_chat_member", "chat_id" to chatId, "user_id" to userId, raw = true)
    /**
     * The body is flattened into the payload. An org_id key inside body is replaced by orgId,
     * because named fields are written after merged ones.
     */
    suspend fun addOrgMember(orgId: String, body: JsonObject) = call("add_org_member", "org_id" to orgId, merge = body)
    /**
     * A null emoji leaves the key out rather than sending null; pack_id and file_id are always
     * present.
     */
    suspend fun addStickerToPack(packId: String, fileId: String, emoji: String?) =
        call("add_sticker_to_pack", "pack_id" to packId, "file_id" to fileId, "emoji" to emoji)
    /**
     * Only kind, original_id and bytes_estimate are always sent. Each of the five nullable context
     * fields is omitted when null. bytesEstimate is a Long and goes out as a JSON number.
     */
    suspend fun addToFavorites(
        kind: String, originalId: String, originalChatId: String?, originalAuthorId: String?, originalSentAt: String?,
        folderId: String?, note: String?, bytesEstimate: Long,
    ) = call(
        "add_to_favorites", "kind" to kind, "original_id" to originalId, "original_chat_id" to originalChatId,
        "original_author_id" to originalAuthorId, "original_sent_at" to originalSentAt, "folder_id" to folderId,
        "note" to note, "bytes_estimate" to bytesEstimate,
    )
    /**
     * Uses the wire method apply_for_vacancy, which is a different method from applyVacancy's
     * apply_vacancy. cover_letter is omitted when null.
     */
    suspend fun applyForVacancy(vacancyId: String, coverLetter: String?) =
        call("apply_for_vacancy", "vacancy_id" to vacancyId, "cover_letter" to coverLetter)
    /**
     * Both optional fields default to null, so applyVacancy(id) sends only vacancy_id, while
     * passing a resumeId adds resume_id.
     */
    suspend fun applyVacancy(vacancyId: String, resumeId: String? = null, coverLetter: String? = null) =
        call("apply_vacancy", "vacancy_id" to vacancyId, "resume_id" to resumeId, "cover_letter" to coverLetter)
    /**
     * Raw. reason is a non-null String here, so the key is always present, even when the string is
     * empty.
     */
    suspend fun banUserInChat(chatId: String, targetUserId: String, reason: String) =
        call("ban_user_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId, "reason" to reason, raw = true)
    /**
     * Non-raw, so an ok=false reply throws ApiException. All three keys are always sent.
     */
    suspend fun blockOrgUser(orgId: String, userId: String, reason: String) =
        call("block_org_user", "org_id" to orgId, "user_id" to userId, "reason" to reason)
    suspend fun blockUser(userId: String) = call("block_user", "user_id" to userId)
    suspend fun blogCitationList(postId: String) = call("blog_citation_list", "post_id" to postId)
    /**
     * context is nested as one object under the context key, not merged flat. A null context omits
     * the key.
     */
    suspend fun blogCitationRegister(postId: String, chunk: String, context: JsonObject?) =
        call("blog_citation_register", "post_id" to postId, "chunk" to chunk, "context" to context)
    suspend fun blogCitationStats(postId: String) = call("blog_citation_stats", "post_id" to postId)
    suspend fun blogCitationView(citationId: String) = call("blog_citation_view", "citation_id" to citationId)
    /**
     * A null parentId omits parent_id, so a request without a parent carries no parent_id key at
     * all.
     */
    suspend fun blogCommentCreate(postId: String, body: String, parentId: String?) =
        call("blog_comment_create", "post_id" to postId, "body" to body, "parent_id" to parentId)
    suspend fun blogCommentDelete(commentId: String) = call("blog_comment_delete", "comment_id" to commentId)
    /**
     * limit goes out as a JSON number. cursor is omitted when null, which is the form a request
     * without a cursor takes.
     */
    suspend fun blogCommentList(postId: String, limit: Int, cursor: String?) =
        call("blog_comment_list", "post_id" to postId, "limit" to limit, "cursor" to cursor)
    suspend fun blogCommentListReactions(commentId: String) =
        call("blog_comment_list_reactions", "comment_id" to commentId)
    suspend fun blogCommentReact(commentId: String, emojiId: String) =
        call("blog_comment_react", "comment_id" to commentId, "emoji_id" to emojiId)
    suspend fun blogCommentSubtree(commentId: String) = call("blog_comment_subtree", "comment_id" to commentId)
    suspend fun blogCommentUnreact(commentId: String, emojiId: String) =
        call("blog_comment_unreact", "comment_id" to commentId, "emoji_id" to emojiId)
    suspend fun blogCreate(name: String, description: String?) =
        call("blog_create", "name" to name, "description" to description)
    suspend fun blogDelete(blogId: String) = call("blog_delete", "blog_id" to blogId)
    /**
     * filterTopicIds becomes a JSON array of numbers. A null list omits the key, while an empty
     * list sends filter_topic_ids: [], and the two differ on the wire.
     */
    suspend fun blogFeedBored(cursor: String?, limit: Int, filterTopicIds: List<Int>?) =
        call("blog_feed_bored", "cursor" to cursor, "limit" to limit, "filter_topic_ids" to filterTopicIds)
    suspend fun blogFeedMain(cursor: String?, limit: Int) = call("blog_feed_main", "cursor" to cursor, "limit" to limit)
    suspend fun blogGet(blogId: String) = call("blog_get", "blog_id" to blogId)
    /**
     * Takes no parameters, so the payload built here is an empty object.
     */
    suspend fun blogListMine() = call("blog_list_mine")
    suspend fun blogListSubscriptions() = call("blog_list_subscriptions")
    /**
     * attrs is merged flat, and the named fields then overwrite same-named keys. For example,
     * attrs {"position":3,"alt":"x"} with position null keeps position 3 from attrs. The same
     * attrs with position 1 sends 1. Either way alt is x.
     */
    suspend fun blogMediaAttach(
        postId: String, mediaId: String, kind: String, position: Int?, attrs: JsonObject,
    ) = call(
        "blog_media_attach", "post_id" to postId, "media_id" to mediaId, "kind" to kind, "position" to position,
        merge = attrs,
    )
    suspend fun blogMediaDetach(attachmentId: String) = call("blog_media_detach", "attachment_id" to attachmentId)
    /**
     * The reply object is returned as is; nothing here reads or decodes its fields.
     */
    suspend fun blogMediaGetBytes(storageKey: String) = call("blog_media_get_bytes", "storage_key" to storageKey)
    /**
     * attachmentIds becomes a JSON array of strings in list order. title is omitted when null.
     */
    suspend fun blogMediaGroupCreate(postId: String, attachmentIds: List<String>, title: String?) =
        call("blog_media_group_create", "post_id" to postId, "attachment_ids" to attachmentIds, "title" to title)
    suspend fun blogMediaGroupDelete(groupId: String) = call("blog_media_group_delete", "group_id" to groupId)
    /**
     * payload is flattened. If it contains group_id, that value is overwritten by groupId.
     */
    suspend fun blogMediaGroupUpdate(groupId: String, payload: JsonObject) =
        call("blog_media_group_update", "group_id" to groupId, merge = payload)
    suspend fun blogMediaList(postId: String) = call("blog_media_list", "post_id" to postId)
    /**
     * As with the group update, attachment_id from the parameter wins over any attachment_id
     * inside payload.
     */
    suspend fun blogMediaUpdate(attachmentId: String, payload: JsonObject) =
        call("blog_media_update", "attachment_id" to attachmentId, merge = payload)
    /**
     * reason is optional and omitted when null. The user being banned goes under target_user_id.
     */
    suspend fun blogModBan(blogId: String, targetUserId: String, reason: String?) =
        call("blog_mod_ban", "blog_id" to blogId, "target_user_id" to targetUserId, "reason" to reason)
    /**
     * closed is always sent, so both true and false reach the server explicitly.
     */
    suspend fun blogModCloseComments(blogId: String, closed: Boolean) =
        call("blog_mod_close_comments", "blog_id" to blogId, "closed" to closed)
    suspend fun blogModListBans(blogId: String) = call("blog_mod_list_bans", "blog_id" to blogId)
    suspend fun blogModUnban(blogId: String, targetUserId: String) =
        call("blog_mod_unban", "blog_id" to blogId, "target_user_id" to targetUserId)
    suspend fun blogPaidCanAccess(blogId: String) = call("blog_paid_can_access", "blog_id" to blogId)
    suspend fun blogPaidCancel(paidSubscriptionId: String) =
        call("blog_paid_cancel", "paid_subscription_id" to paidSubscriptionId)
    suspend fun blogPaidListMine() = call("blog_paid_list_mine")
    suspend fun blogPaidStatsForOwner(blogId: String) = call("blog_paid_stats_for_owner", "blog_id" to blogId)
    /**
     * payment_token is its own key, separate from the session token key, and is omitted when null.
     */
    suspend fun blogPaidSubscribe(blogId: String, paymentToken: String?) =
        call("blog_paid_subscribe", "blog_id" to blogId, "payment_token" to paymentToken)
    /**
     * The snapshot is flattened. post_id always overrides the snapshot's own post_id. blog_id
     * overrides only when blogId is non-null; a null blogId is dropped, and any blog_id in the
     * snapshot then stays.
     */
    suspend fun blogPostAutosave(postId: String, blogId: String?, snapshot: JsonObject) =
        call("blog_post_autosave", "post_id" to postId, "blog_id" to blogId, merge = snapshot)
    suspend fun blogPostCloseComments(postId: String, closed: Boolean) =
        call("blog_post_close_comments", "post_id" to postId, "closed" to closed)
    /**
     * body is flattened. blog_id from blogId wins over any blog_id inside body.
     */
    suspend fun blogPostCreate(blogId: String, body: JsonObject) =
        call("blog_post_create", "blog_id" to blogId, merge = body)
    suspend fun blogPostDelete(postId: String) = call("blog_post_delete", "post_id" to postId)
    /**
     * The envelope's keys become top-level payload keys beside post_id, not a nested object.
     */
    suspend fun blogPostEdit(postId: String, envelope: JsonObject) =
        call("blog_post_edit", "post_id" to postId, merge = envelope)
    suspend fun blogPostGet(postId: String) = call("blog_post_get", "post_id" to postId)
    /**
     * Same paging shape as the other list calls: limit always sent, cursor omitted when null.
     */
    suspend fun blogPostListInBlog(blogId: String, limit: Int, cursor: String?) =
        call("blog_post_list_in_blog", "blog_id" to blogId, "limit" to limit, "cursor" to cursor)
    suspend fun blogPostListReactions(postId: String) = call("blog_post_list_reactions", "post_id" to postId)
    suspend fun blogPostPin(postId: String) = call("blog_post_pin", "post_id" to postId)
    suspend fun blogPostPublish(postId: String) = call("blog_post_publish", "post_id" to postId)
    suspend fun blogPostReact(postId: String, emojiId: String) =
        call("blog_post_react", "post_id" to postId, "emoji_id" to emojiId)
    /**
     * publishAt is sent as the given string; no date parsing or formatting happens here.
     */
    suspend fun blogPostSchedule(postId: String, publishAt: String) =
        call("blog_post_schedule", "post_id" to postId, "publish_at" to publishAt)
    /**
     * marks is always sent as a whole array; an empty list sends [] rather than omitting the key.
     */
    suspend fun blogPostSetMarks(postId: String, marks: List<String>) =
        call("blog_post_set_marks", "post_id" to postId, "marks" to marks)
    suspend fun blogPostUnpin(postId: String) = call("blog_post_unpin", "post_id" to postId)
    suspend fun blogPostUnreact(postId: String, emojiId: String) =
        call("blog_post_unreact", "post_id" to postId, "emoji_id" to emojiId)
    /**
     * citation_id is omitted when citationId is null.
     */
    suspend fun blogPostView(postId: String, citationId: String?) =
        call("blog_post_view", "post_id" to postId, "citation_id" to citationId)
    suspend fun blogPromoBan(blogId: String, reason: String?) =
        call("blog_promo_ban", "blog_id" to blogId, "reason" to reason)
    suspend fun blogPromoListBans() = call("blog_promo_list_bans")
    suspend fun blogPromoUnban(blogId: String) = call("blog_promo_unban", "blog_id" to blogId)
    /**
     * Search calls share one shape: the query string and limit are always sent, and cursor is
     * dropped when null.
     */
    suspend fun blogSearchBlogs(query: String, limit: Int, cursor: String?) =
        call("blog_search_blogs", "query" to query, "limit" to limit, "cursor" to cursor)
    suspend fun blogSearchByTag(tag: String, limit: Int, cursor: String?) =
        call("blog_search_by_tag", "tag" to tag, "limit" to limit, "cursor" to cursor)
    suspend fun blogSearchPosts(query: String, limit: Int, cursor: String?) =
        call("blog_search_posts", "query" to query, "limit" to limit, "cursor" to cursor)
    /**
     * Each Boolean? flag is independent, and null leaves its key out. For example,
     * blogSetDefaults(id, true, null, null) sends only blog_id and comments_enabled: true.
     */
    suspend fun blogSetDefaults(
        blogId: String, commentsEnabled: Boolean?, tocEnabled: Boolean?, subscriberNotifications: Boolean?,
    ) = call(
        "blog_set_defaults", "blog_id" to blogId, "comments_enabled" to commentsEnabled, "toc_enabled" to tocEnabled,
        "subscriber_notifications" to subscriberNotifications,
    )
    /**
     * topicIds are Ints, so the array holds JSON numbers; an empty list sends [].
     */
    suspend fun blogSetInterests(blogId: String, topicIds: List<Int>) =
        call("blog_set_interests", "blog_id" to blogId, "topic_ids" to topicIds)
    suspend fun blogSetNotifications(blogId: String, enabled: Boolean) =
        call("blog_set_notifications", "blog_id" to blogId, "enabled" to enabled)
    /**
     * A null price becomes JsonNull, so price_kopecks is always present. Null sends
     * "price_kopecks": null, and 19900 sends 19900. This differs from the usual rule that null
     * omits a key.
     */
    suspend fun blogSetPaidPrice(blogId: String, priceKopecks: Long?) =
        call("blog_set_paid_price", "blog_id" to blogId, "price_kopecks" to (priceKopecks ?: JsonNull))
    suspend fun blogSetPromo(blogId: String, enabled: Boolean) =
        call("blog_set_promo", "blog_id" to blogId, "enabled" to enabled)
    suspend fun blogSubscribe(blogId: String) = call("blog_subscribe", "blog_id" to blogId)
    suspend fun blogUnsubscribe(blogId: String) = call("blog_unsubscribe", "blog_id" to blogId)
    /**
     * fields is flattened, and blog_id from blogId overrides any blog_id inside it.
     */
    suspend fun blogUpdate(blogId: String, fields: JsonObject) =
        call("blog_update", "blog_id" to blogId, merge = fields)
    suspend fun blogUserGetDisableAutosave() = call("blog_user_get_disable_autosave")
    suspend fun blogUserGetNotificationPrefs() = call("blog_user_get_notification_prefs")
    suspend fun blogUserSetDisableAutosave(disabled: Boolean) =
        call("blog_user_set_disable_autosave", "disabled" to disabled)
    /**
     * With no named fields, the payload is exactly the keys of prefs, including any JsonNull
     * values in it.
     */
    suspend fun blogUserSetNotificationPrefs(prefs: JsonObject) =
        call("blog_user_set_notification_prefs", merge = prefs)
    /**
     * Raw, like every broadcast_* wrapper here, so ok=false is returned in the result rather than
     * thrown.
     */
    suspend fun broadcastForceUnsubscribe(subscriptionId: String) =
        call("broadcast_force_unsubscribe", "subscription_id" to subscriptionId, raw = true)
    suspend fun broadcastListSubscriptionsIncoming(chatId: String) =
        call("broadcast_list_subscriptions_incoming", "chat_id" to chatId, raw = true)
    suspend fun broadcastListSubscriptionsOutgoing(chatId: String) =
        call("broadcast_list_subscriptions_outgoing", "chat_id" to chatId, raw = true)
    suspend fun broadcastPostStats(sourceMessageId: String) =
        call("broadcast_post_stats", "source_message_id" to sourceMessageId, raw = true)
    /**
     * All four chat and topic ids are required and always sent.
     */
    suspend fun broadcastSubscribe(
        sourceChatId: String, sourceTopicId: String, destinationChatId: String, destinationTopicId: String,
    ) = call(
        "broadcast_subscribe", "source_chat_id" to sourceChatId, "source_topic_id" to sourceTopicId,
        "destination_chat_id" to destinationChatId, "destination_topic_id" to destinationTopicId, raw = true,
    )
    /**
     * limit is always sent. before_id is omitted when null.
     */
    suspend fun broadcastTopicStatsList(sourceTopicId: String, limit: Int, beforeId: String?) = call(
        "broadcast_topic_stats_list", "source_topic_id" to sourceTopicId, "limit" to limit, "before_id" to beforeId,
        raw = true,
    )
    suspend fun broadcastUnsubscribe(subscriptionId: String) =
        call("broadcast_unsubscribe", "subscription_id" to subscriptionId, raw = true)
    /**
     * Raw, unlike callEnd and callReject below, which throw on ok=false.
     */
    suspend fun callAccept(callId: String) = call("call_accept", "call_id" to callId, raw = true)
    /**
     * A null callId sends a payload with no call_id key at all. callReject below follows the same
     * rule.
     */
    suspend fun callEnd(callId: String?) = call("call_end", "call_id" to callId)
    suspend fun callReject(callId: String?) = call("call_reject", "call_id" to callId)
    /**
     * is_video is always sent, as true or false.
     */
    suspend fun callRequest(calleeId: String, isVideo: Boolean) =
        call("call_request", "callee_id" to calleeId, "is_video" to isVideo)
    /**
     * Raw: the caller reads ok from the returned object.
     */
    suspend fun cancelScheduledMessage(scheduledId: String) =
        call("cancel_scheduled_message", "scheduled_id" to scheduledId, raw = true)
    suspend fun changeTaskStatus(taskId: String, status: String) =
        call("change_task_status", "task_id" to taskId, "status" to status)
    /**
     * None of these filters has a default, so each must be passed, but every null one is dropped
     * from the payload. Raw.
     */
    suspend fun chatAdminLogCategoryCounts(
        chatId: String, periodFrom: String?, periodTo: String?, actorUserId: String?, targetUserId: String?,
        textSearch: String?,
    ) = call(
        "chat_admin_log_category_counts", "chat_id" to chatId, "period_from" to periodFrom, "period_to" to periodTo,
        "actor_user_id" to actorUserId, "target_user_id" to targetUserId, "text_search" to textSearch, raw = true,
    )
    /**
     * limit has no default but follows parameters that do, so a call that skips the defaults must
     * name it, as in chatAdminLogList(chatId, limit = 50). Every null filter is omitted.
     */
    suspend fun chatAdminLogList(
        chatId: String, periodFrom: String? = null, periodTo: String? = null, actorUserId: String? = null,
        targetUserId: String? = null, category: String? = null, textSearch: String? = null, limit: Int,
        beforeId: String? = null,
    ) = call(
        "chat_admin_log_list", "chat_id" to chatId, "period_from" to periodFrom, "period_to" to periodTo,
        "actor_user_id" to actorUserId, "target_user_id" to targetUserId, "category" to category,
        "text_search" to textSearch, "limit" to limit, "before_id" to beforeId, raw = true,
    )
    /**
     * Raw, with entry_id as the only field.
     */
    suspend fun chatAdminLogRevert(entryId: String) = call("chat_admin_log_revert", "entry_id" to entryId, raw = true)
    /**
     * messageIds become a JSON array; an empty list sends [].
     */
    suspend fun chatMessagesMarkViewed(chatId: String, messageIds: List<String>) =
        call("chat_messages_mark_viewed", "chat_id" to chatId, "message_ids" to messageIds, raw = true)
    suspend fun chatParticipantPermissions(chatId: String, userId: String) =
        call("chat_participant_permissions", "chat_id" to chatId, "user_id" to userId, raw = true)
    /**
     * Raw; all three ids are always sent.
     */
    suspend fun chatRoleAssign(chatId: String, userId: String, roleId: String) =
        call("chat_role_assign", "chat_id" to chatId, "user_id" to userId, "role_id" to roleId, raw = true)
    /**
     * chat_id and name are always sent. color, badge_emoji and title are each omitted when null.
     * Raw.
     */
    suspend fun chatRoleCreate(
        chatId: String, name: String, color: String?, badgeEmoji: String?, title: String?,
    ) = call(
        "chat_role_create", "chat_id" to chatId, "name" to name, "color" to color, "badge_emoji" to badgeEmoji,
        "title" to title, raw = true,
    )
    suspend fun chatRoleDelete(chatId: String, roleId: String) =
        call("chat_role_delete", "chat_id" to chatId, "role_id" to roleId, raw = true)
    suspend fun chatRoleGet(roleId: String) = call("chat_role_get", "role_id" to roleId, raw = true)
    /**
     * The whole list goes in one array under permission_keys, in list order. Raw.
     */
    suspend fun chatRoleSetPermissions(roleId: String, permissionKeys: List<String>) =
        call("chat_role_set_permissions", "role_id" to roleId, "permission_keys" to permissionKeys, raw = true)
    suspend fun chatRolesList(chatId: String) = call("chat_roles_list", "chat_id" to chatId, raw = true)
    suspend fun chatRoleUnassign(chatId: String, userId: String, roleId: String) =
        call("chat_role_unassign", "chat_id" to chatId, "user_id" to userId, "role_id" to roleId, raw = true)
    /**
     * Every field except role_id is optional and omitted when null, so this wrapper cannot send an
     * explicit null for any of them.
     */
    suspend fun chatRoleUpdate(
        roleId: String, name: String?, color: String?, badgeEmoji: String?, title: String?, sortOrder: Int?,
    ) = call(
        "chat_role_update", "role_id" to roleId, "name" to name, "color" to color, "badge_emoji" to badgeEmoji,
        "title" to title, "sort_order" to sortOrder, raw = true,
    )
    suspend fun chatSelfJoin(chatId: String) = call("chat_self_join", "chat_id" to chatId, raw = true)
    suspend fun chatTopicArchive(chatId: String, topicId: String) =
        call("chat_topic_archive", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    suspend fun chatTopicClose(chatId: String, topicId: String) =
        call("chat_topic_close", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    /**
     * is_broadcast is always sent. description, emoji and color are each dropped when null.
     */
    suspend fun chatTopicCreate(
        chatId: String, name: String, description: String?, emoji: String?, color: String?, isBroadcast: Boolean,
    ) = call(
        "chat_topic_create", "chat_id" to chatId, "name" to name, "description" to description, "emoji" to emoji,
        "color" to color, "is_broadcast" to isBroadcast, raw = true,
    )
    suspend fun chatTopicDelete(chatId: String, topicId: String) =
        call("chat_topic_delete", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    suspend fun chatTopicGet(chatId: String, topicId: String) =
        call("chat_topic_get", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    suspend fun chatTopicHide(chatId: String, topicId: String) =
        call("chat_topic_hide", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    /**
     * pin_order is an optional Int and is omitted when null.
     */
    suspend fun chatTopicPin(chatId: String, topicId: String, pinOrder: Int?) =
        call("chat_topic_pin", "chat_id" to chatId, "topic_id" to topicId, "pin_order" to pinOrder, raw = true)
    suspend fun chatTopicReopen(chatId: String, topicId: String) =
        call("chat_topic_reopen", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    /**
     * orderedIds is sent as an array in the order given.
     */
    suspend fun chatTopicReorderPinned(chatId: String, orderedIds: List<String>) =
        call("chat_topic_reorder_pinned", "chat_id" to chatId, "ordered_ids" to orderedIds, raw = true)
    /**
     * unhidable is always sent, as true or false.
     */
    suspend fun chatTopicSetUnhidable(chatId: String, topicId: String, unhidable: Boolean) = call(
        "chat_topic_set_unhidable", "chat_id" to chatId, "topic_id" to topicId, "unhidable" to unhidable, raw = true,
    )
    /**
     * Both include flags are always sent, so false is explicit rather than absent.
     */
    suspend fun chatTopicsList(chatId: String, includeArchived: Boolean, includeDeleted: Boolean) = call(
        "chat_topics_list", "chat_id" to chatId, "include_archived" to includeArchived,
        "include_deleted" to includeDeleted, raw = true,
    )
    suspend fun chatTopicUnarchive(chatId: String, topicId: String) =
        call("chat_topic_unarchive", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    suspend fun chatTopicUnhide(chatId: String, topicId: String) =
        call("chat_topic_unhide", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    suspend fun chatTopicUnpin(chatId: String, topicId: String) =
        call("chat_topic_unpin", "chat_id" to chatId, "topic_id" to topicId, raw = true)
    /**
     * Only chat_id and topic_id are required. The four descriptive fields are each omitted when
     * null, so a null never reaches the server through this wrapper.
     */
    suspend fun chatTopicUpdate(
        chatId: String, topicId: String, name: String?, description: String?, emoji: String?, color: String?,
    ) = call(
        "chat_topic_update", "chat_id" to chatId, "topic_id" to topicId, "name" to name, "description" to description,
        "emoji" to emoji, "color" to color, raw = true,
    )
    suspend fun chatUserHiddenTopicsList(chatId: String) =
        call("chat_user_hidden_topics_list", "chat_id" to chatId, raw = true)
    suspend fun chatUserRolesList(chatId: String, userId: String) =
        call("chat_user_roles_list", "chat_id" to chatId, "user_id" to userId, raw = true)
    /**
     * The chunked_upload_* wrappers are non-raw, so an ok=false reply throws ApiException.
     */
    suspend fun chunkedUploadAbort(uploadId: String) = call("chunked_upload_abort", "upload_id" to uploadId)
    /**
     * data is sent as the given string with no encoding here, unlike the ByteArray overload of
     * reqChatSendFile. chunk_index is an Int.
     */
    suspend fun chunkedUploadChunk(uploadId: String, chunkIndex: Int, data: String) =
        call("chunked_upload_chunk", "upload_id" to uploadId, "chunk_index" to chunkIndex, "data" to data)
    suspend fun chunkedUploadFinalize(uploadId: String) = call("chunked_upload_finalize", "upload_id" to uploadId)
    /**
     * totalSize is a Long, so sizes beyond the Int range are sent as JSON numbers.
     */
    suspend fun chunkedUploadInit(totalSize: Long, fileName: String, mimeType: String) =
        call("chunked_upload_init", "total_size" to totalSize, "file_name" to fileName, "mime_type" to mimeType)
    suspend fun chunkedUploadStatus(uploadId: String) = call("chunked_upload_status", "upload_id" to uploadId)
    /**
     * scope defaults to "self" and is never null, so the key is always present.
     */
    suspend fun clearChatHistory(chatId: String, scope: String = "self") =
        call("clear_chat_history", "chat_id" to chatId, "scope" to scope)
    suspend fun clearTyping(chatId: String) = call("clear_typing", "chat_id" to chatId)
    suspend fun closePoll(pollId: String) = call("close_poll", "poll_id" to pollId)
    suspend fun contactGroupsAddMember(groupId: String, contactUserId: String) =
        call("contact_groups_add_member", "group_id" to groupId, "contact_user_id" to contactUserId)
    suspend fun contactGroupsCreate(name: String, color: String?) =
        call("contact_groups_create", "name" to name, "color" to color)
    suspend fun contactGroupsDelete(groupId: String) = call("contact_groups_delete", "group_id" to groupId)
    suspend fun contactGroupsGetMemberGroups(contactUserId: String) =
        call("contact_groups_get_member_groups", "contact_user_id" to contactUserId)
    suspend fun contactGroupsList() = call("contact_groups_list")
    suspend fun contactGroupsRemoveMember(groupId: String, contactUserId: String) =
        call("contact_groups_remove_member", "group_id" to groupId, "contact_user_id" to contactUserId)
    /**
     * name, color and sort_order are each dropped when null, so a call with all three null sends
     * only group_id.
     */
    suspend fun contactGroupsUpdate(groupId: String, name: String?, color: String?, sortOrder: Int?) = call(
        "contact_groups_update", "group_id" to groupId, "name" to name, "color" to color, "sort_order" to sortOrder,
    )
    /**
     * A null groupId omits group_id entirely.
     */
    suspend fun contactsListFiltered(groupId: String?) = call("contacts_list_filtered", "group_id" to groupId)
    suspend fun contentMarksAdminGetBlog(blogId: String) = call("content_marks_admin_get_blog", "blog_id" to blogId)
    suspend fun contentMarksAdminSetBlog(blogId: String, marks: List<String>) =
        call("content_marks_admin_set_blog", "blog_id" to blogId, "marks" to marks)
    suspend fun contentMarksBlock(markCode: String) = call("content_marks_block", "mark_code" to markCode)
    suspend fun contentMarksListBlocked() = call("content_marks_list_blocked")
    suspend fun contentMarksListCatalog() = call("content_marks_list_catalog")
    suspend fun contentMarksListPrefs() = call("content_marks_list_prefs")
    suspend fun contentMarksSetPref(markCode: String, pref: String) =
        call("content_marks_set_pref", "mark_code" to markCode, "pref" to pref)
    suspend fun contentMarksUnblock(markCode: String) = call("content_marks_unblock", "mark_code" to markCode)
    /**
     * type is always sent. userId, name and memberIds are each dropped when null, and memberIds
     * becomes a JSON array.
     */
    suspend fun createChat(type: String, userId: String?, name: String?, memberIds: List<String>?) =
        call("create_chat", "type" to type, "user_id" to userId, "name" to name, "member_ids" to memberIds)
    /**
     * name and category are always sent. parent_id is omitted when null.
     */
    suspend fun createFavoriteFolder(name: String, category: String, parentId: String?) =
        call("create_favorite_folder", "name" to name, "category" to category, "parent_id" to parentId)
    /**
     * rules is nested under the rules key, not merged. name and icon are each omitted when null.
     */
    suspend fun createFolder(name: String?, icon: String?, rules: JsonObject) =
        call("create_folder", "name" to name, "icon" to icon, "rules" to rules)
    suspend fun createGroupChat(chatType: String, name: String) =
        call("create_group_chat", "chat_type" to chatType, "name" to name)
    /**
     * Each option pair becomes an object {text, correct}. For example, "A" to true and "B" to
     * false go out as [{"text":"A","correct":true},{"text":"B","correct":false}]. max_choices and
     * the four placement ids are each omitted when null.
     */
    suspend fun createPoll(
        question: String, options: List<Pair<String, Boolean>>, pollType: String, isAnonymous: Boolean,
        allowRevote: Boolean, maxChoices: Int?, channelId: String?, chatId: String?, postId: String?,
        messageId: String?,
    ) = call(
        "create_poll", "question" to question,
        "options" to options.map { (text, correct) -> buildJsonObject { put("text", text); put("correct", correct) } },
        "poll_type" to pollType, "is_anonymous" to isAnonymous, "allow_revote" to allowRevote,
        "max_choices" to maxChoices, "channel_id" to channelId, "chat_id" to chatId, "post_id" to postId,
        "message_id" to messageId,
    )
    // Та же форма запроса, что и у именованного варианта (PollUi).
    suspend fun createPoll(req: CreatePollRequest) = createPoll(
        req.question, req.answers.map { it.text to (it.correct == true) }, req.pollType, req.isAnonymous,
        req.allowsRevote, req.maxAnswers, req.channelId, req.chatId, req.postId, req.messageId,
    )
    /**
     * title is always sent; the five other resume fields are each omitted when null.
     */
    suspend fun createResume(
        title: String, experience: String?, skills: String?, education: String?, portfolioUrl: String?,
        salaryExpectation: String?,
    ) = call(
        "create_resume", "title" to title, "experience" to experience, "skills" to skills, "education" to education,
        "portfolio_url" to portfolioUrl, "salary_expectation" to salaryExpectation,
    )
    suspend fun deleteChat(chatId: String) = call("delete_chat", "chat_id" to chatId)
    suspend fun deleteChatForBoth(chatId: String) = call("delete_chat_for_both", "chat_id" to chatId)
    suspend fun deleteFavorite(messageId: String) = call("delete_favorite", "message_id" to messageId)
    suspend fun deleteFavoriteFolder(folderId: String) = call("delete_favorite_folder", "folder_id" to folderId)
    /**
     * Raw. password is non-null here and always sent.
     */
    suspend fun deleteGroupChat(chatId: String, password: String) =
        call("delete_group_chat", "chat_id" to chatId, "password" to password, raw = true)
    suspend fun deleteMessage(chatId: String, messageId: String) =
        call("delete_message", "chat_id" to chatId, "message_id" to messageId)
    suspend fun deletePoll(pollId: String) = call("delete_poll", "poll_id" to pollId)
    suspend fun deleteResume(resumeId: String) = call("delete_resume", "resume_id" to resumeId)
    suspend fun deleteStickerPack(packId: String) = call("delete_sticker_pack", "pack_id" to packId)
    suspend fun deleteTask(taskId: String) = call("delete_task", "task_id" to taskId)
    /**
     * period_seconds is an Int here, while purgeUserContentInChat sends a Long.
     */
    suspend fun deleteUserMessagesInChat(chatId: String, userId: String, periodSeconds: Int) = call(
        "delete_user_messages_in_chat", "chat_id" to chatId, "user_id" to userId, "period_seconds" to periodSeconds,
    )
    /**
     * is_head and position are always sent with the two ids.
     */
    suspend fun deptAddEmployee(deptId: String, userId: String, isHead: Boolean, position: String) =
        call("dept_add_employee", "dept_id" to deptId, "user_id" to userId, "is_head" to isHead, "position" to position)
    suspend fun deptArchive(deptId: String) = call("dept_archive", "dept_id" to deptId)
    /**
     * parent_id is omitted when null. description is required and sent even when empty.
     */
    suspend fun deptCreate(orgId: String, parentId: String?, name: String, description: String) =
        call("dept_create", "org_id" to orgId, "parent_id" to parentId, "name" to name, "description" to description)
    /**
     * reassign_to is omitted when reassignTo is null.
     */
    suspend fun deptDelete(deptId: String, reassignTo: String?) =
        call("dept_delete", "dept_id" to deptId, "reassign_to" to reassignTo)
    suspend fun deptList(orgId: String) = call("dept_list", "org_id" to orgId)
    /**
     * keep_head is always sent, together with both department ids.
     */
    suspend fun deptMoveEmployee(userId: String, fromId: String, toId: String, keepHead: Boolean) =
        call("dept_move_employee", "user_id" to userId, "from_id" to fromId, "to_id" to toId, "keep_head" to keepHead)
    suspend fun deptRemoveEmployee(deptId: String, userId: String) =
        call("dept_remove_employee", "dept_id" to deptId, "user_id" to userId)
    suspend fun deptSetHead(deptId: String, userId: String, isHead: Boolean) =
        call("dept_set_head", "dept_id" to deptId, "user_id" to userId, "is_head" to isHead)
    /**
     * parent_id has three states driven by parentIdProvided. With false, the key is left out
     * whatever parentId holds. With true and null, the call sends "parent_id": null. With true and
     * "d2", it sends "d2". name follows the plain rule and is omitted when null.
     */
    suspend fun deptUpdate(
        deptId: String, name: String? = null, parentIdProvided: Boolean = false, parentId: String? = null,
    ) = call(
        "dept_update", "dept_id" to deptId, "name" to name,
        "parent_id" to if (parentIdProvided) parentId ?: JsonNull else null,
    )
    suspend fun dismissServiceHint(messageId: String) = call("dismiss_service_hint", "message_id" to messageId)
    /**
     * grantee_id is omitted when null; grantee_kind and permission are always sent.
     */
    suspend fun docsAclAdd(docId: String, granteeKind: String, granteeId: String?, permission: String) = call(
        "docs_acl_add", "doc_id" to docId, "grantee_kind" to granteeKind, "grantee_id" to granteeId,
        "permission" to permission,
    )
    suspend fun docsAclList(docId: String) = call("docs_acl_list", "doc_id" to docId)
    suspend fun docsAclRemove(aclId: String) = call("docs_acl_remove", "acl_id" to aclId)
    suspend fun docsAclUpdate(aclId: String, permission: String) =
        call("docs_acl_update", "acl_id" to aclId, "permission" to permission)
    /**
     * The anchor fields are optional: the Int offsets and the quote are each omitted when null, as
     * is parent_id.
     */
    suspend fun docsCommentsCreate(
        docId: String, body: String, parentId: String?, anchorStart: Int?, anchorEnd: Int?, anchorQuote: String?,
    ) = call(
        "docs_comments_create", "doc_id" to docId, "body" to body, "parent_id" to parentId,
        "anchor_start" to anchorStart, "anchor_end" to anchorEnd, "anchor_quote" to anchorQuote,
    )
    suspend fun docsCommentsDelete(commentId: String) = call("docs_comments_delete", "comment_id" to commentId)
    /**
     * include_resolved is always sent. parent_comment_id defaults to null and is then omitted.
     */
    suspend fun docsCommentsList(docId: String, includeResolved: Boolean, parentCommentId: String? = null) = call(
        "docs_comments_list", "doc_id" to docId, "include_resolved" to includeResolved,
        "parent_comment_id" to parentCommentId,
    )
    suspend fun docsCommentsReopen(commentId: String) = call("docs_comments_reopen", "comment_id" to commentId)
    suspend fun docsCommentsResolve(commentId: String) = call("docs_comments_resolve", "comment_id" to commentId)
    suspend fun docsCommentsSearch(docId: String, query: String, includeResolved: Boolean) =
        call("docs_comments_search", "doc_id" to docId, "query" to query, "include_resolved" to includeResolved)
    /**
     * org_id is omitted when null. title and body are always sent.
     */
    suspend fun docsCreate(orgId: String?, title: String, body: String) =
        call("docs_create", "org_id" to orgId, "title" to title, "body" to body)
    suspend fun docsDelete(docId: String) = call("docs_delete", "doc_id" to docId)
    suspend fun docsGet(docId: String) = call("docs_get", "doc_id" to docId)
    suspend fun docsListMine(orgId: String?) = call("docs_list_mine", "org_id" to orgId)
    suspend fun docsListOrg(orgId: String) = call("docs_list_org", "org_id" to orgId)
    suspend fun docsListSharedWithMe(orgId: String?) = call("docs_list_shared_with_me", "org_id" to orgId)
    /**
     * The parameter named to is both the value and, as a string, the key, so "to" to to pairs the
     * key "to" with it. from, to and before are each dropped when null, and limit is always sent.
     */
    suspend fun docsLogExportCsv(orgId: String, from: String?, to: String?, before: String?, limit: Int) =
        call("docs_log_export_csv", "org_id" to orgId, "from" to from, "to" to to, "before" to before, "limit" to limit)
    suspend fun docsLogExportCsvHeader() = call("docs_log_export_csv_header")
    suspend fun docsLogList(docId: String, limit: Int, before: String?) =
        call("docs_log_list", "doc_id" to docId, "limit" to limit, "before" to before)
    /**
     * Only org_id and limit are always present; from, to, actor_id, action and before are each
     * omitted when null.
     */
    suspend fun docsLogOrgSummary(
        orgId: String, from: String?, to: String?, actorId: String?, action: String?, limit: Int, before: String?,
    ) = call(
        "docs_log_org_summary", "org_id" to orgId, "from" to from, "to" to to, "actor_id" to actorId,
        "action" to action, "limit" to limit, "before" to before,
    )
    suspend fun docsSetPublicInOrg(docId: String, publicInOrg: Boolean) =
        call("docs_set_public_in_org", "doc_id" to docId, "public_in_org" to publicInOrg)
    /**
     * expires_at is omitted when null. link_kind and permission are always sent.
     */
    suspend fun docsShareCreate(docId: String, linkKind: String, permission: String, expiresAt: String?) = call(
        "docs_share_create", "doc_id" to docId, "link_kind" to linkKind, "permission" to permission,
        "expires_at" to expiresAt,
    )
    suspend fun docsShareList(docId: String) = call("docs_share_list", "doc_id" to docId)
    suspend fun docsShareRevoke(linkId: String) = call("docs_share_revoke", "link_id" to linkId)
    /**
     * org_id is omitted when null; scope is always sent.
     */
    suspend fun docsTrashList(orgId: String?, scope: String) =
        call("docs_trash_list", "org_id" to orgId, "scope" to scope)
    suspend fun docsTrashPurge(docId: String) = call("docs_trash_purge", "doc_id" to docId)
    suspend fun docsTrashPurgeAll(orgId: String) = call("docs_trash_purge_all", "org_id" to orgId)
    suspend fun docsTrashRestore(docId: String) = call("docs_trash_restore", "doc_id" to docId)
    /**
     * Raw. updated_at is omitted when null, and the caller reads ok and error from the returned
     * object.
     */
    suspend fun docsUpdateBody(docId: String, body: String, updatedAt: String?) =
        call("docs_update_body", "doc_id" to docId, "body" to body, "updated_at" to updatedAt, raw = true)
    suspend fun docsUpdateTitle(docId: String, title: String) =
        call("docs_update_title", "doc_id" to docId, "title" to title)
    suspend fun docsVersionsCompare(versionIdA: String, versionIdB: String) =
        call("docs_versions_compare", "version_id_a" to versionIdA, "version_id_b" to versionIdB)
    suspend fun docsVersionsFinalize(versionId: String) = call("docs_versions_finalize", "version_id" to versionId)
    suspend fun docsVersionsGet(versionId: String) = call("docs_versions_get", "version_id" to versionId)
    suspend fun docsVersionsGetSettings(docId: String) = call("docs_versions_get_settings", "doc_id" to docId)
    /**
     * A null label becomes JsonNull, so the label key is always sent, as a string or as null.
     */
    suspend fun docsVersionsLabel(versionId: String, label: String?) =
        call("docs_versions_label", "version_id" to versionId, "label" to (label ?: JsonNull))
    /**
     * limit and offset are both Ints and always sent.
     */
    suspend fun docsVersionsList(docId: String, limit: Int, offset: Int) =
        call("docs_versions_list", "doc_id" to docId, "limit" to limit, "offset" to offset)
    suspend fun docsVersionsPreviewRollback(docId: String, targetVersionId: String) =
        call("docs_versions_preview_rollback", "doc_id" to docId, "target_version_id" to targetVersionId)
    /**
     * Raw. confirm is always sent, as true or false.
     */
    suspend fun docsVersionsRollback(docId: String, targetVersionId: String, confirm: Boolean) = call(
        "docs_versions_rollback", "doc_id" to docId, "target_version_id" to targetVersionId, "confirm" to confirm,
        raw = true,
    )
    /**
     * All three settings are required Ints and always sent together.
     */
    suspend fun docsVersionsSetSettings(
        docId: String, retentionDays: Int, maxVersions: Int, autoSaveMinutes: Int,
    ) = call(
        "docs_versions_set_settings", "doc_id" to docId, "retention_days" to retentionDays,
        "max_versions" to maxVersions, "auto_save_minutes" to autoSaveMinutes,
    )
    suspend fun draftsDelete(chatId: String) = call("drafts_delete", "chat_id" to chatId)
    /**
     * since is omitted when null.
     */
    suspend fun draftsListMy(since: String?) = call("drafts_list_my", "since" to since)
    /**
     * All three fields are required strings; updatedAt is passed through without parsing.
     */
    suspend fun draftsSet(chatId: String, content: String, updatedAt: String) =
        call("drafts_set", "chat_id" to chatId, "content" to content, "updated_at" to updatedAt)
    suspend fun editMessage(messageId: String, newText: String) =
        call("edit_message", "message_id" to messageId, "new_text" to newText)
    /**
     * Raw. Each new_* field is omitted when null, and new_media_payload is nested as an object
     * rather than merged.
     */
    suspend fun editScheduledMessage(
        scheduledId: String, newText: String?, newMediaPayload: JsonObject?, newScheduledFor: String?,
        newReplyTo: String?,
    ) = call(
        "edit_scheduled_message", "scheduled_id" to scheduledId, "new_text" to newText,
        "new_media_payload" to newMediaPayload, "new_scheduled_for" to newScheduledFor, "new_reply_to" to newReplyTo,
        raw = true,
    )
    /**
     * fallbackEnter and fallbackExit send empty payloads.
     */
    suspend fun fallbackEnter() = call("fallback_enter")
    suspend fun fallbackExit() = call("fallback_exit")
    suspend fun fireMember(orgId: String, userId: String) = call("fire_member", "org_id" to orgId, "user_id" to userId)
    suspend fun folderAddItem(folderId: String, itemKind: String, itemId: String) =
        call("folder_add_item", "folder_id" to folderId, "item_kind" to itemKind, "item_id" to itemId)
    /**
     * kind defaults to null and is then omitted, so folderCreate(name) sends only name.
     */
    suspend fun folderCreate(name: String, kind: String? = null) = call("folder_create", "name" to name, "kind" to kind)
    suspend fun folderDelete(folderId: String) = call("folder_delete", "folder_id" to folderId)
    /**
     * limit defaults to 50 and cursor to null, so folderItems(id) sends folder_id and limit 50
     * only.
     */
    suspend fun folderItems(folderId: String, limit: Int = 50, cursor: String? = null) =
        call("folder_items", "folder_id" to folderId, "limit" to limit, "cursor" to cursor)
    suspend fun folderList() = call("folder_list")
    suspend fun folderRemoveItem(folderId: String, itemKind: String, itemId: String) =
        call("folder_remove_item", "folder_id" to folderId, "item_kind" to itemKind, "item_id" to itemId)
    suspend fun folderRename(folderId: String, name: String) =
        call("folder_rename", "folder_id" to folderId, "name" to name)
    /**
     * A null folderIds omits the key, while an empty list sends folder_ids: [].
     */
    suspend fun folderUnifiedFeed(folderIds: List<String>?, limit: Int, cursor: String?) =
        call("folder_unified_feed", "folder_ids" to folderIds, "limit" to limit, "cursor" to cursor)
    suspend fun folderUnifiedFeedSingle(folderId: String, limit: Int) =
        call("folder_unified_feed_single", "folder_id" to folderId, "limit" to limit)
    suspend fun forwardMessage(messageId: String, chatId: String) =
        call("forward_message", "message_id" to messageId, "chat_id" to chatId)
    suspend fun friendAccept(requestId: String) = call("friend_accept", "request_id" to requestId)
    suspend fun friendCheck(userId: String) = call("friend_check", "user_id" to userId)
    suspend fun friendDecline(requestId: String) = call("friend_decline", "request_id" to requestId)
    suspend fun friendDelete(userId: String) = call("friend_delete", "user_id" to userId)
    suspend fun friendList() = call("friend_list")
    suspend fun friendRemove(userId: String) = call("friend_remove", "user_id" to userId)
    /**
     * action is passed through as the given string.
     */
    suspend fun friendRequestRespond(requestId: String, action: String) =
        call("friend_request_respond", "request_id" to requestId, "action" to action)
    suspend fun friendRequestsIncoming() = call("friend_requests_incoming")
    suspend fun friendRequestsOutgoing() = call("friend_requests_outgoing")
    suspend fun friendToggle(userId: String) = call("friend_toggle", "user_id" to userId)
    suspend fun getAllOrganizations() = call("get_all_organizations")
    suspend fun getAnnouncements(orgId: String) = call("get_announcements", "org_id" to orgId)
    suspend fun getBlacklist() = call("get_blacklist")
    suspend fun getCallHistory(limit: Int) = call("get_call_history", "limit" to limit)
    /**
     * Non-raw, then reads three flags from the reply. show_typing_global and show_typing_imc stay
     * null when absent or not booleans, while show_typing falls back to true. For example, a reply
     * with only show_typing_global false gives ChatTypingSettings(false, null, true).
     */
    suspend fun getChat(chatId: String) = call("get_chat", "chat_id" to chatId).let {
        ChatTypingSettings(it.bool("show_typing_global"), it.bool("show_typing_imc"), it.bool("show_typing") ?: true)
    }
    suspend fun getChatFile(fileId: String) = call("get_chat_file", "file_id" to fileId)
    suspend fun getChatInfo(chatId: String) = call("get_chat_info", "chat_id" to chatId)
    suspend fun getChatInfoExtended(chatId: String) = call("get_chat_info_extended", "chat_id" to chatId)
    suspend fun getChatMedia(chatId: String, kind: String, limit: Int, offset: Int) =
        call("get_chat_media", "chat_id" to chatId, "kind" to kind, "limit" to limit, "offset" to offset)
    suspend fun getChatMembers(chatId: String) = call("get_chat_members", "chat_id" to chatId)
    suspend fun getChatMembersWithNickname(chatId: String) = call("get_chat_members_with_nickname", "chat_id" to chatId)
    suspend fun getChats() = call("get_chats")
    suspend fun getFavoriteQuota() = call("get_favorite_quota")
    suspend fun getFavorites() = call("get_favorites")
    suspend fun getFriends() = call("get_friends")
    suspend fun getIncomingCalls() = call("get_incoming_calls")
    suspend fun getMediaPanelOrder() = call("get_media_panel_order")
    suspend fun getMemberTags(chatId: String) = call("get_member_tags", "chat_id" to chatId)
    /**
     * before and after default to null and are each omitted then; limit is always sent.
     */
    suspend fun getMessages(chatId: String, limit: Int, before: String? = null, after: String? = null) =
        call("get_messages", "chat_id" to chatId, "limit" to limit, "before" to before, "after" to after)
    suspend fun getMuteStatus(chatId: String) = call("get_mute_status", "chat_id" to chatId)
    suspend fun getMyFieldPrivacy() = call("get_my_field_privacy")
    suspend fun getMyOrganizations() = call("get_my_organizations")
    suspend fun getNotificationSettings() = call("get_notification_settings")
    suspend fun getOrgBlacklist(orgId: String) = call("get_org_blacklist", "org_id" to orgId)
    suspend fun getOrgDirectory(orgId: String) = call("get_org_directory", "org_id" to orgId)
    suspend fun getOrgMembers(orgId: String) = call("get_org_members", "org_id" to orgId)
    suspend fun getOrgTasks(orgId: String) = call("get_org_tasks", "org_id" to orgId)
    suspend fun getPinnedMessages(chatId: String) = call("get_pinned_messages", "chat_id" to chatId)
    suspend fun getPoll(pollId: String) = call("get_poll", "poll_id" to pollId)
    suspend fun getPollVoters(pollId: String, optionId: String) =
        call("get_poll_voters", "poll_id" to pollId, "option_id" to optionId)
    suspend fun getProfile() = call("get_profile")
    suspend fun getReadReceipts(messageId: String) = call("get_read_receipts", "message_id" to messageId)
    suspend fun getRequests(orgId: String) = call("get_requests", "org_id" to orgId)
    /**
     * Returns false when searchable is missing or not a boolean. An ok=false reply throws before
     * this read.
     */
    suspend fun getSearchable() = call("get_searchable").bool("searchable") ?: false
    /**
     * A null chatId omits chat_id, so the payload is then empty.
     */
    suspend fun getShowTyping(chatId: String?) = call("get_show_typing", "chat_id" to chatId)
    suspend fun getTurnCredentials() = call("get_turn_credentials")
    suspend fun getUpdates(since: String) = call("get_updates", "since" to since)
    /**
     * Builds PresenceInfo from the requested userId, not from the reply. online falls back to
     * false, and last_seen_at is read as text or null. For example, a reply {"online":true} gives
     * PresenceInfo(userId, true, null).
     */
    suspend fun getUser(userId: String) = call("get_user", "user_id" to userId).let {
        PresenceInfo(userId, it.bool("online") ?: false, it.str("last_seen_at"))
    }
    /**
     * userIds becomes a JSON array; an empty list sends [].
     */
    suspend fun getUserPresence(userIds: List<String>) = call("get_user_presence", "user_ids" to userIds)
    suspend fun getUserProfile(userId: String) = call("get_user_profile", "user_id" to userId)
    suspend fun getVacancies(orgId: String?) = call("get_vacancies", "org_id" to orgId)
    suspend fun interestsListUser() = call("interests_list_user")
    suspend fun interestsSetUser(topicIds: List<Int>) = call("interests_set_user", "topic_ids" to topicIds)
    suspend fun interestTopicsList() = call("interest_topics_list")
    /**
     * Raw. requires_approval is always sent. vanity_name, max_uses and expires_at are each omitted
     * when null.
     */
    suspend fun inviteLinkCreate(
        chatId: String, vanityName: String?, maxUses: Int?, expiresAt: String?, requiresApproval: Boolean,
    ) = call(
        "invite_link_create", "chat_id" to chatId, "vanity_name" to vanityName, "max_uses" to maxUses,
        "expires_at" to expiresAt, "requires_approval" to requiresApproval, raw = true,
    )
    /**
     * ttl_days is a Long and omitted when null. Raw.
     */
    suspend fun inviteLinkCreatePersonal(chatId: String, boundUserId: String, ttlDays: Long?) = call(
        "invite_link_create_personal", "chat_id" to chatId, "bound_user_id" to boundUserId, "ttl_days" to ttlDays,
        raw = true,
    )
    suspend fun inviteLinkGetByToken(linkToken: String) =
        call("invite_link_get_by_token", "link_token" to linkToken, raw = true)
    suspend fun inviteLinkJoin(linkToken: String) = call("invite_link_join", "link_token" to linkToken, raw = true)
    suspend fun inviteLinkList(chatId: String) = call("invite_link_list", "chat_id" to chatId, raw = true)
    suspend fun inviteLinkRevoke(linkId: String) = call("invite_link_revoke", "link_id" to linkId, raw = true)
    suspend fun inviteLinkUses(linkId: String) = call("invite_link_uses", "link_id" to linkId, raw = true)
    /**
     * Returns false when blocked is missing or not a boolean; ok=false throws first.
     */
    suspend fun isBlocked(userId: String) = call("is_blocked", "user_id" to userId).bool("blocked") ?: false
    suspend fun joinRequestApprove(requestId: String) =
        call("join_request_approve", "request_id" to requestId, raw = true)
    /**
     * The bulk approve and reject wrappers send request_ids as one array and are raw.
     */
    suspend fun joinRequestApproveBulk(requestIds: List<String>) =
        call("join_request_approve_bulk", "request_ids" to requestIds, raw = true)
    /**
     * status is omitted when null. Raw.
     */
    suspend fun joinRequestList(chatId: String, status: String?) =
        call("join_request_list", "chat_id" to chatId, "status" to status, raw = true)
    suspend fun joinRequestReject(requestId: String) =
        call("join_request_reject", "request_id" to requestId, raw = true)
    suspend fun joinRequestRejectBulk(requestIds: List<String>) =
        call("join_request_reject_bulk", "request_ids" to requestIds, raw = true)
    suspend fun joinRequestSendRestoreLink(requestId: String) =
        call("join_request_send_restore_link", "request_id" to requestId, raw = true)
    suspend fun joinRequestSubmit(chatId: String, message: String?) =
        call("join_request_submit", "chat_id" to chatId, "message" to message, raw = true)
    suspend fun keyRecoveryApprove(orgId: String, attemptId: String) =
        call("key_recovery_approve", "org_id" to orgId, "attempt_id" to attemptId)
    suspend fun keyRecoveryCancel(attemptId: String) = call("key_recovery_cancel", "attempt_id" to attemptId)
    /**
     * Raw, unlike keyRecoveryApprove and keyRecoveryCancel above. note is omitted when null.
     */
    suspend fun keyRecoveryCreate(orgId: String, note: String?) =
        call("key_recovery_create", "org_id" to orgId, "note" to note, raw = true)
    suspend fun keyRecoveryList(orgId: String, includeResolved: Boolean) =
        call("key_recovery_list", "org_id" to orgId, "include_resolved" to includeResolved, raw = true)
    /**
     * Here note is required and always sent, along with requester_account_id.
     */
    suspend fun keyRecoveryRequest(orgId: String, note: String, requesterAccountId: String) =
        call("key_recovery_request", "org_id" to orgId, "note" to note, "requester_account_id" to requesterAccountId)
    suspend fun kickUserInChat(chatId: String, targetUserId: String) =
        call("kick_user_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId, raw = true)
    suspend fun leaveGroupChat(chatId: String) = call("leave_group_chat", "chat_id" to chatId, raw = true)
    suspend fun listChatAllowedReactions(chatId: String) = call("list_chat_allowed_reactions", "chat_id" to chatId)
    suspend fun listChatBans(chatId: String) = call("list_chat_bans", "chat_id" to chatId, raw = true)
    suspend fun listChatMemberTags(chatId: String) = call("list_chat_member_tags", "chat_id" to chatId)
    suspend fun listChatMutes(chatId: String) = call("list_chat_mutes", "chat_id" to chatId, raw = true)
    suspend fun listFavoriteFolders() = call("list_favorite_folders")
    suspend fun listFavorites(
        kind: String, folderId: String?, search: String?, authorId: String?, dateFrom: String?, dateTo: String?,
        sort: String,
    ) = call(
        "list_favorites", "kind" to kind, "folder_id" to folderId, "search" to search, "author_id" to authorId,
        "date_from" to dateFrom, "date_to" to dateTo, "sort" to sort,
    )
    suspend fun listScheduledMessages(chatId: String) = call("list_scheduled_messages", "chat_id" to chatId)
    /**
     * Both are sent as string fields, and the reply object is returned whole for the caller to
     * read.
     */
    suspend fun login(email: String, password: String) = call("login", "email" to email, "password" to password)
    suspend fun logout() = call("logout")
    suspend fun markRead(chatId: String) = call("mark_read", "chat_id" to chatId)
    suspend fun moderateOrg(orgId: String, action: String, reason: String) =
        call("moderate_org", "org_id" to orgId, "action" to action, "reason" to reason)
    suspend fun moderateOrganization(orgId: String, action: String, reason: String?) =
        call("moderate_organization", "org_id" to orgId, "action" to action, "reason" to reason)
    /**
     * A null newFolderId becomes JsonNull, so new_folder_id is always present.
     */
    suspend fun moveFavorite(favoriteId: String, newFolderId: String?) =
        call("move_favorite", "favorite_id" to favoriteId, "new_folder_id" to (newFolderId ?: JsonNull))
    /**
     * Raw. until is a required string, passed through as given.
     */
    suspend fun muteChat(chatId: String, until: String) =
        call("mute_chat", "chat_id" to chatId, "until" to until, raw = true)
    /**
     * duration_seconds is a Long. Raw.
     */
    suspend fun muteUserInChat(chatId: String, targetUserId: String, durationSeconds: Long) = call(
        "mute_user_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId,
        "duration_seconds" to durationSeconds, raw = true,
    )
    /**
     * sessionId defaults to null, which sends an empty payload.
     */
    suspend fun overviewEnd(sessionId: String? = null) = call("overview_end", "session_id" to sessionId)
    suspend fun ownerLeaveChat(chatId: String, recipientUserId: String) =
        call("owner_leave_chat", "chat_id" to chatId, "recipient_user_id" to recipientUserId, raw = true)
    /**
     * Raw. is_private is always sent.
     */
    suspend fun pairedAttach(mainChatId: String, name: String, isPrivate: Boolean) =
        call("paired_attach", "main_chat_id" to mainChatId, "name" to name, "is_private" to isPrivate, raw = true)
    /**
     * password is omitted when null. Raw.
     */
    suspend fun pairedDelete(pairedChatId: String, password: String?) =
        call("paired_delete", "paired_chat_id" to pairedChatId, "password" to password, raw = true)
    suspend fun pairedFreeze(pairedChatId: String) = call("paired_freeze", "paired_chat_id" to pairedChatId, raw = true)
    suspend fun pairedGetVisibilityRoles(pairedChatId: String) =
        call("paired_get_visibility_roles", "paired_chat_id" to pairedChatId, raw = true)
    suspend fun pairedList(mainChatId: String) = call("paired_list", "main_chat_id" to mainChatId, raw = true)
    suspend fun pairedSetVisibilityRoles(pairedChatId: String, roleIds: List<String>) =
        call("paired_set_visibility_roles", "paired_chat_id" to pairedChatId, "role_ids" to roleIds, raw = true)
    suspend fun pairedUnfreeze(pairedChatId: String) =
        call("paired_unfreeze", "paired_chat_id" to pairedChatId, raw = true)
    /**
     * Raw call with no fields, so the payload is empty.
     */
    suspend fun permissionsCatalogList() = call("permissions_catalog_list", raw = true)
    /**
     * scope and scopeId default to null and are each omitted then.
     */
    suspend fun permissionsHas(orgId: String, permission: String, scope: String? = null, scopeId: String? = null) =
        call("permissions_has", "org_id" to orgId, "permission" to permission, "scope" to scope, "scope_id" to scopeId)
    suspend fun permissionsMy(orgId: String) = call("permissions_my", "org_id" to orgId)
    suspend fun pinChat(chatId: String) = call("pin_chat", "chat_id" to chatId, raw = true)
    /**
     * Non-raw with no fields, so an ok=false reply throws ApiException.
     */
    suspend fun ping() = call("ping")
    suspend fun privatePairedPresetGet(mainChatId: String) =
        call("private_paired_preset_get", "main_chat_id" to mainChatId, raw = true)
    suspend fun privatePairedPresetSet(mainChatId: String, roleIds: List<String>) =
        call("private_paired_preset_set", "main_chat_id" to mainChatId, "role_ids" to roleIds, raw = true)
    suspend fun profileRequestBirthDateChange(newDate: String, reason: String?) =
        call("profile_request_birth_date_change", "new_date" to newDate, "reason" to reason)
    suspend fun profileSetBirthDate(date: String) = call("profile_set_birth_date", "date" to date)
    /**
     * period_seconds is a Long here. Raw.
     */
    suspend fun purgeUserContentInChat(chatId: String, targetUserId: String, periodSeconds: Long) = call(
        "purge_user_content_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId,
        "period_seconds" to periodSeconds, raw = true,
    )
    suspend fun push2Register(deviceId: String, pushToken: String) =
        call("push2_register", "device_id" to deviceId, "push_token" to pushToken)
    suspend fun reactToMessage(messageId: String, emojiId: String) =
        call("react_to_message", "message_id" to messageId, "emoji_id" to emojiId)
    /**
     * All three fields are required strings and always sent.
     */
    suspend fun register(email: String, password: String, displayName: String) =
        call("register", "email" to email, "password" to password, "display_name" to displayName)
    suspend fun removeChatMember(chatId: String, userId: String) =
        call("remove_chat_member", "chat_id" to chatId, "user_id" to userId, raw = true)
    suspend fun removeFromFavorites(favoriteId: String) = call("remove_from_favorites", "favorite_id" to favoriteId)
    suspend fun removeMediaException(userId: String, mediaType: String) =
        call("remove_media_exception", "user_id" to userId, "media_type" to mediaType)
    suspend fun reorderFavoriteFolders(folderIds: List<String>) =
        call("reorder_favorite_folders", "folder_ids" to folderIds)
    suspend fun reorderFolders(folderIds: List<String>) = call("reorder_folders", "folder_ids" to folderIds)
    /**
     * details is flattened, and kind overrides any kind key inside it.
     */
    suspend fun reportViolation(kind: String, details: JsonObject) =
        call("report_violation", "kind" to kind, merge = details)
    /**
     * userIds becomes an array; role is always sent.
     */
    suspend fun reqAssignExecutor(requestId: String, userIds: List<String>, role: String) =
        call("req_assign_executor", "request_id" to requestId, "user_ids" to userIds, "role" to role)
    suspend fun reqCatArchive(categoryId: String) = call("req_cat_archive", "category_id" to categoryId)
    /**
     * parent_id is omitted when null. color is required.
     */
    suspend fun reqCatCreate(orgId: String, name: String, parentId: String?, color: String) =
        call("req_cat_create", "org_id" to orgId, "name" to name, "parent_id" to parentId, "color" to color)
    suspend fun reqCatDelete(categoryId: String) = call("req_cat_delete", "category_id" to categoryId)
    suspend fun reqCatList(orgId: String, includeArchived: Boolean) =
        call("req_cat_list", "org_id" to orgId, "include_archived" to includeArchived)
    /**
     * categoryId and departmentIds are Longs sent as JSON numbers, and this call is raw.
     * reqCatVisibilitySet below sends string ids to a different method and throws on ok=false.
     */
    suspend fun reqCatSetVisibility(
        categoryId: Long, mode: String, roleIds: List<String>, departmentIds: List<Long>,
    ) = call(
        "req_cat_set_visibility", "category_id" to categoryId, "mode" to mode, "role_ids" to roleIds,
        "department_ids" to departmentIds, raw = true,
    )
    /**
     * orgId is a Long here, so org_id goes out as a JSON number.
     */
    suspend fun reqCatTree(orgId: Long, includeArchived: Boolean) =
        call("req_cat_tree", "org_id" to orgId, "include_archived" to includeArchived)
    suspend fun reqCatVisibilitySet(
        categoryId: String, mode: String, roleIds: List<String>, departmentIds: List<String>,
    ) = call(
        "req_cat_visibility_set", "category_id" to categoryId, "mode" to mode, "role_ids" to roleIds,
        "department_ids" to departmentIds,
    )
    suspend fun reqChatList(requestId: String, limit: Int) =
        call("req_chat_list", "request_id" to requestId, "limit" to limit)
    suspend fun reqChatMarkRead(requestId: String, lastMessageId: String) =
        call("req_chat_mark_read", "request_id" to requestId, "last_message_id" to lastMessageId)
    suspend fun reqChatSend(requestId: String, content: String) =
        call("req_chat_send", "request_id" to requestId, "content" to content)
    /**
     * This overload takes an already encoded data string and a numeric request id, and it is raw.
     * The String and ByteArray overload encodes the bytes itself with Base64 NO_WRAP, so its
     * string has no line breaks. That overload throws on ok=false and returns only the content
     * field, which is null when absent.
     */
    suspend fun reqChatSendFile(requestId: Long, fileName: String, mimeType: String, data: String) = call(
        "req_chat_send_file", "request_id" to requestId, "file_name" to fileName, "mime_type" to mimeType,
        "data" to data, raw = true,
    )
    // Вариант с байтами (RequestsViewModel): ok=false бросается, результат — content ответа.
    suspend fun reqChatSendFile(requestId: String, fileName: String, mimeType: String, bytes: ByteArray) = call(
        "req_chat_send_file", "request_id" to requestId, "file_name" to fileName, "mime_type" to mimeType,
        "data" to Base64.encodeToString(bytes, Base64.NO_WRAP),
    ).str("content")
    suspend fun reqDelegate(requestId: String, departmentId: String, toUserId: String?, note: String?) = call(
        "req_delegate", "request_id" to requestId, "department_id" to departmentId, "to_user_id" to toUserId,
        "note" to note,
    )
    /**
     * Same fields as reqDelegate, sent to req_delegate_confirm. to_user_id and note are each
     * omitted when null.
     */
    suspend fun reqDelegateConfirm(requestId: String, departmentId: String, toUserId: String?, note: String?) = call(
        "req_delegate_confirm", "request_id" to requestId, "department_id" to departmentId,
        "to_user_id" to toUserId, "note" to note,
    )
    /**
     * decision is always sent. department_id, to_user_id and reason are each omitted when null.
     */
    suspend fun reqDelegateDecision(
        itemId: String, decision: String, departmentId: String?, toUserId: String?, reason: String?,
    ) = call(
        "req_delegate_decision", "item_id" to itemId, "decision" to decision, "department_id" to departmentId,
        "to_user_id" to toUserId, "reason" to reason,
    )
    suspend fun reqDelegateHistory(requestId: String) = call("req_delegate_history", "request_id" to requestId)
    suspend fun reqExecutorsList(requestId: String) = call("req_executors_list", "request_id" to requestId)
    /**
     * body is flattened, and request_id overrides any request_id inside it.
     */
    suspend fun reqExtensionCreate(requestId: String, body: JsonObject) =
        call("req_extension_create", "request_id" to requestId, merge = body)
    /**
     * Raw. user_id and department_id are each omitted when null, so either or both may be absent.
     */
    suspend fun reqHideAdd(requestId: String, userId: String?, departmentId: String?) = call(
        "req_hide_add", "request_id" to requestId, "user_id" to userId, "department_id" to departmentId, raw = true,
    )
    suspend fun reqHideList(requestId: String) = call("req_hide_list", "request_id" to requestId)
    suspend fun reqHideRemove(requestId: String, exclusionId: String) =
        call("req_hide_remove", "request_id" to requestId, "exclusion_id" to exclusionId)
    suspend fun reqTimerAttach(categoryId: String, templateId: String) =
        call("req_timer_attach", "category_id" to categoryId, "template_id" to templateId)
    suspend fun reqTimerDetach(categoryId: String, templateId: String) =
        call("req_timer_detach", "category_id" to categoryId, "template_id" to templateId)
    /**
     * minutes is an Int, always sent. reason is omitted when null.
     */
    suspend fun reqTimerRequestExtension(requestId: String, minutes: Int, reason: String?) =
        call("req_timer_request_extension", "request_id" to requestId, "minutes" to minutes, "reason" to reason)
    suspend fun reqTimerTemplateArchive(templateId: String) =
        call("req_timer_template_archive", "template_id" to templateId)
    suspend fun reqTimerTemplateCreate(orgId: String, body: JsonObject) =
        call("req_timer_template_create", "org_id" to orgId, merge = body)
    /**
     * reminder_before_minutes is omitted when null. The name and the two minute counts are always
     * sent.
     */
    suspend fun reqTimerTemplatesCreate(
        orgId: String, name: String, pickupMinutes: Int, completionMinutes: Int, reminderBeforeMinutes: Int?,
    ) = call(
        "req_timer_templates_create", "org_id" to orgId, "name" to name, "pickup_minutes" to pickupMinutes,
        "completion_minutes" to completionMinutes, "reminder_before_minutes" to reminderBeforeMinutes,
    )
    suspend fun reqTimerTemplatesDelete(templateId: String) =
        call("req_timer_templates_delete", "template_id" to templateId)
    suspend fun reqTimerTemplatesList(orgId: String, includeArchived: Boolean) =
        call("req_timer_templates_list", "org_id" to orgId, "include_archived" to includeArchived)
    /**
     * reminder_before_minutes has three outcomes. With clearReminder true, the call sends an
     * explicit null and ignores reminderBeforeMinutes. With false and 15, it sends 15. With false
     * and null, the key is left out.
     */
    suspend fun reqTimerTemplatesUpdate(
        templateId: String, name: String, pickupMinutes: Int, completionMinutes: Int, reminderBeforeMinutes: Int?,
        clearReminder: Boolean,
    ) = call(
        "req_timer_templates_update", "template_id" to templateId, "name" to name, "pickup_minutes" to pickupMinutes,
        "completion_minutes" to completionMinutes,
        "reminder_before_minutes" to if (clearReminder) JsonNull else reminderBeforeMinutes,
    )
    suspend fun reqTimerTemplateUpdate(templateId: String, body: JsonObject) =
        call("req_timer_template_update", "template_id" to templateId, merge = body)
    suspend fun requestCallReconnect(callId: String) = call("request_call_reconnect", "call_id" to callId)
    suspend fun requestDataToken(callId: String) = call("request_data_token", "call_id" to callId)
    suspend fun reqV3Accept(requestId: String) = call("req_v3_accept", "request_id" to requestId)
    /**
     * department_id is omitted when departmentId is null.
     */
    suspend fun reqV3AssignDepartment(requestId: String, departmentId: String?) =
        call("req_v3_assign_department", "request_id" to requestId, "department_id" to departmentId)
    suspend fun reqV3AssignExecutor(requestId: String, userIds: List<String>) =
        call("req_v3_assign_executor", "request_id" to requestId, "user_ids" to userIds)
    /**
     * listOfNotNull turns a null into an empty list, so user_ids is still sent, as []. A value
     * "u1" sends ["u1"]. The key is never omitted here.
     */
    suspend fun reqV3AssignExecutor(requestId: String, userId: String?) =
        reqV3AssignExecutor(requestId, listOfNotNull(userId))
    suspend fun reqV3Close(requestId: String) = call("req_v3_close", "request_id" to requestId)
    suspend fun reqV3Complete(requestId: String) = call("req_v3_complete", "request_id" to requestId)
    suspend fun reqV3ConfirmDone(requestId: String) = call("req_v3_confirm_done", "request_id" to requestId)
    /**
     * Raw. categoryIds becomes an array, and the two proposed ids are each omitted when null.
     */
    suspend fun reqV3Create(
        orgId: String, subject: String, message: String, categoryIds: List<String>, proposedExecutorId: String?,
        proposedDepartmentId: String?,
    ) = call(
        "req_v3_create", "org_id" to orgId, "subject" to subject, "message" to message, "category_ids" to categoryIds,
        "proposed_executor_id" to proposedExecutorId, "proposed_department_id" to proposedDepartmentId, raw = true,
    )
    suspend fun reqV3Detail(requestId: String) = call("req_v3_detail", "request_id" to requestId)
    suspend fun reqV3Get(requestId: String) = call("req_v3_get", "request_id" to requestId)
    /**
     * role defaults to null and is then omitted.
     */
    suspend fun reqV3List(orgId: String, role: String? = null) = call("req_v3_list", "org_id" to orgId, "role" to role)
    suspend fun reqV3Pause(requestId: String, reason: String?) =
        call("req_v3_pause", "request_id" to requestId, "reason" to reason)
    suspend fun reqV3Reject(requestId: String, reason: String?) =
        call("req_v3_reject", "request_id" to requestId, "reason" to reason)
    /**
     * Unlike reqV3Reject and reqV3Pause, reason here is required and always sent.
     */
    suspend fun reqV3RejectDone(requestId: String, reason: String) =
        call("req_v3_reject_done", "request_id" to requestId, "reason" to reason)
    suspend fun reqV3Reopen(requestId: String) = call("req_v3_reopen", "request_id" to requestId)
    suspend fun reqV3Resubmit(requestId: String) = call("req_v3_resubmit", "request_id" to requestId)
    suspend fun reqV3Resume(requestId: String) = call("req_v3_resume", "request_id" to requestId)
    suspend fun reqV3SubmitDone(requestId: String, comment: String) =
        call("req_v3_submit_done", "request_id" to requestId, "comment" to comment)
    suspend fun reqV3Subscribe(requestId: String) = call("req_v3_subscribe", "request_id" to requestId)
    suspend fun reqV3UnassignExecutor(requestId: String) = call("req_v3_unassign_executor", "request_id" to requestId)
    suspend fun reqV3Unsubscribe(requestId: String) = call("req_v3_unsubscribe", "request_id" to requestId)
    suspend fun reqV3Withdraw(requestId: String) = call("req_v3_withdraw", "request_id" to requestId)
    suspend fun reqV3Work(requestId: String) = call("req_v3_work", "request_id" to requestId)
    suspend fun respondOrgInvite(inviteId: String, accept: Boolean) =
        call("respond_org_invite", "invite_id" to inviteId, "accept" to accept)
    suspend fun rolesAssign(orgId: String, userId: String, roleId: String) =
        call("roles_assign", "org_id" to orgId, "user_id" to userId, "role_id" to roleId)
    /**
     * permissions is already a JsonArray, so json passes it through unchanged. description and
     * parent_role_id are each omitted when null.
     */
    suspend fun rolesCreate(
        orgId: String, name: String, description: String?, parentRoleId: String?, permissions: JsonArray,
    ) = call(
        "roles_create", "org_id" to orgId, "name" to name, "description" to description,
        "parent_role_id" to parentRoleId, "permissions" to permissions,
    )
    /**
     * reassign_to is required here and always sent.
     */
    suspend fun rolesDelete(roleId: String, reassignTo: String) =
        call("roles_delete", "role_id" to roleId, "reassign_to" to reassignTo)
    suspend fun rolesGet(roleId: String) = call("roles_get", "role_id" to roleId)
    suspend fun rolesList(orgId: String) = call("roles_list", "org_id" to orgId)
    suspend fun rolesPermissionsCatalog() = call("roles_permissions_catalog")
    suspend fun rolesPresetApply(roleId: String, presetKey: String) =
        call("roles_preset_apply", "role_id" to roleId, "preset_key" to presetKey)
    suspend fun rolesUnassign(orgId: String, userId: String, roleId: String) =
        call("roles_unassign", "org_id" to orgId, "user_id" to userId, "role_id" to roleId)
    /**
     * parent_role_id is tri-state through parentRoleIdSet. With false, the key is left out. With
     * true and null, the call sends null. With true and a value, it sends that value. permissions
     * is omitted when null.
     */
    suspend fun rolesUpdate(
        roleId: String, name: String?, description: String?, parentRoleId: String?, parentRoleIdSet: Boolean,
        permissions: JsonArray?,
    ) = call(
        "roles_update", "role_id" to roleId, "name" to name, "description" to description,
        "parent_role_id" to if (parentRoleIdSet) parentRoleId ?: JsonNull else null, "permissions" to permissions,
    )
    suspend fun saveFavorite(text: String, forwardId: String?) =
        call("save_favorite", "text" to text, "forward_id" to forwardId)
    /**
     * Raw. media_payload is nested as an object and omitted when null; reply_to is optional too.
     */
    suspend fun scheduleMessage(
        chatId: String, contentType: String, text: String, mediaPayload: JsonObject?, scheduledFor: String,
        replyTo: String?,
    ) = call(
        "schedule_message", "chat_id" to chatId, "content_type" to contentType, "text" to text,
        "media_payload" to mediaPayload, "scheduled_for" to scheduledFor, "reply_to" to replyTo, raw = true,
    )
    suspend fun searchDirectory(orgId: String, query: String) =
        call("search_directory", "org_id" to orgId, "query" to query)
    suspend fun searchMessages(chatId: String, query: String, limit: Int) =
        call("search_messages", "chat_id" to chatId, "query" to query, "limit" to limit)
    suspend fun searchOrganizations(query: String, city: String?) =
        call("search_organizations", "query" to query, "city" to city)
    suspend fun searchUsers(query: String) = call("search_users", "query" to query)
    /**
     * The reply reference key is reply_to_id here, not reply_to. It defaults to null and is then
     * omitted.
     */
    suspend fun sendChunkedMediaMessage(chatId: String, mediaId: String, replyToId: String? = null) =
        call("send_chunked_media_message", "chat_id" to chatId, "media_id" to mediaId, "reply_to_id" to replyToId)
    /**
     * dataB64 is sent as given. durationMs is a Long here, while sendVoiceMessage takes an Int.
     */
    suspend fun sendCircleMessage(chatId: String, dataB64: String, durationMs: Long, replyTo: String?) = call(
        "send_circle_message", "chat_id" to chatId, "data_b64" to dataB64, "duration_ms" to durationMs, "reply_to" to replyTo,
    )
    suspend fun sendInvite(
        orgId: String, userId: String, position: String, department: String, employmentType: String,
    ) = call(
        "send_invite", "org_id" to orgId, "user_id" to userId, "position" to position,
        "department" to department, "employment_type" to employmentType,
    )
    /**
     * caption is required and always sent. media_group_id and reply_to are each omitted when null.
     */
    suspend fun sendMediaMessage(
        chatId: String, fileName: String, mimeType: String, dataB64: String, caption: String, mediaGroupId: String?,
        replyTo: String?,
    ) = call(
        "send_media_message", "chat_id" to chatId, "file_name" to fileName, "mime_type" to mimeType, "data_b64" to dataB64,
        "caption" to caption, "media_group_id" to mediaGroupId, "reply_to" to replyTo,
    )
    /**
     * client_msg_id and broadcast are always sent. reply_to is omitted when null.
     */
    suspend fun sendMessage(
        chatId: String, text: String, replyTo: String?, clientMsgId: String, broadcast: Boolean,
    ) = call(
        "send_message", "chat_id" to chatId, "text" to text, "reply_to" to replyTo, "client_msg_id" to clientMsgId,
        "broadcast" to broadcast,
    )
    suspend fun sendStickerMessage(chatId: String, stickerId: String, packId: String, replyTo: String?) = call(
        "send_sticker_message", "chat_id" to chatId, "sticker_id" to stickerId, "pack_id" to packId,
        "reply_to" to replyTo,
    )
    /**
     * durationMs is an Int. reply_to is omitted when null.
     */
    suspend fun sendVoiceMessage(
        chatId: String, fileName: String, mimeType: String, dataB64: String, durationMs: Int, replyTo: String?,
    ) = call(
        "send_voice_message", "chat_id" to chatId, "file_name" to fileName, "mime_type" to mimeType, "data_b64" to dataB64,
        "duration_ms" to durationMs, "reply_to" to replyTo,
    )
    /**
     * All five preferences are required and sent together in one call.
     */
    suspend fun setCallPrefs(
        preset: String, actualBitrateBps: Int, resolution: String, fps: Int, preferRawPcm: Boolean,
    ) = call(
        "set_call_prefs", "preset" to preset, "actual_bitrate_bps" to actualBitrateBps, "resolution" to resolution,
        "fps" to fps, "prefer_raw_pcm" to preferRawPcm,
    )
    suspend fun setChatSettingAllowPerChatNickname(chatId: String, allowPerChatNickname: Boolean) = call(
        "set_chat_setting_allow_per_chat_nickname", "chat_id" to chatId,
        "allow_per_chat_nickname" to allowPerChatNickname, raw = true,
    )
    /**
     * cloudLimit is a Long, sent as a JSON number.
     */
    suspend fun setFavoriteQuota(cloudLimit: Long, offlineEnabled: Boolean) =
        call("set_favorite_quota", "cloud_limit" to cloudLimit, "offline_enabled" to offlineEnabled)
    suspend fun setFieldPrivacy(field: String, level: String) =
        call("set_field_privacy", "field" to field, "level" to level)
    suspend fun setMediaException(userId: String, mediaType: String, allowed: Boolean) =
        call("set_media_exception", "user_id" to userId, "media_type" to mediaType, "allowed" to allowed)
    suspend fun setMediaPanelOrder(order: List<String>) = call("set_media_panel_order", "order" to order)
    /**
     * Both fields default to null. setMediaPolicy(voice = "x") sends only voice, and a call with
     * no arguments sends an empty payload.
     */
    suspend fun setMediaPolicy(voice: String? = null, circle: String? = null) =
        call("set_media_policy", "voice" to voice, "circle" to circle)
    suspend fun setNotificationSettings(settings: JsonObject) = call("set_notification_settings", merge = settings)
    suspend fun setSearchable(searchable: Boolean) = call("set_searchable", "searchable" to searchable)
    suspend fun setShowTypingGlobal(enabled: Boolean) = call("set_show_typing_global", "enabled" to enabled)
    suspend fun setTyping(chatId: String) = call("set_typing", "chat_id" to chatId)
    suspend fun setUserFolderSettings(stripWidth: Int, showNames: Boolean, swipeBetween: Boolean) = call(
        "set_user_folder_settings", "strip_width" to stripWidth, "show_names" to showNames,
        "swipe_between" to swipeBetween,
    )
    /**
     * A null attachments omits the key, while an empty list sends [].
     */
    suspend fun supportAppend(ticketId: String, body: String, attachments: List<String>?) =
        call("support_append", "ticket_id" to ticketId, "body" to body, "attachments" to attachments)
    /**
     * attachments is non-null here, so the key is always present, even as []. subject_kind and
     * subject_id are each optional.
     */
    suspend fun supportCreate(
        category: String, body: String, subjectKind: String?, subjectId: String?, attachments: List<String>,
    ) = call(
        "support_create", "category" to category, "body" to body, "subject_kind" to subjectKind,
        "subject_id" to subjectId, "attachments" to attachments,
    )
    suspend fun supportL1Close(ticketId: String, resolution: String?) =
        call("support_l1_close", "ticket_id" to ticketId, "resolution" to resolution)
    /**
     * internal_note is always sent, as true or false.
     */
    suspend fun supportL1Reply(ticketId: String, body: String, internalNote: Boolean) =
        call("support_l1_reply", "ticket_id" to ticketId, "body" to body, "internal_note" to internalNote)
    suspend fun supportUserListMyTickets(status: String?) = call("support_user_list_my_tickets", "status" to status)
    suspend fun supportUserViewTicket(ticketId: String) = call("support_user_view_ticket", "ticket_id" to ticketId)
    suspend fun togglePinMessage(chatId: String, messageId: String, pinned: Boolean) =
        call("toggle_pin_message", "chat_id" to chatId, "message_id" to messageId, "pinned" to pinned)
    suspend fun tokenAuth(token: String) = call("token_auth", "token" to token)
    suspend fun transferOwnershipCancel(chatId: String) =
        call("transfer_ownership_cancel", "chat_id" to chatId, raw = true)
    suspend fun transferOwnershipInitiate(chatId: String, recipientUserId: String) =
        call("transfer_ownership_initiate", "chat_id" to chatId, "recipient_user_id" to recipientUserId, raw = true)
    suspend fun unbanUserInChat(chatId: String, targetUserId: String) =
        call("unban_user_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId, raw = true)
    suspend fun unblockOrgUser(orgId: String, userId: String) =
        call("unblock_org_user", "org_id" to orgId, "user_id" to userId)
    suspend fun unblockUser(userId: String) = call("unblock_user", "user_id" to userId)
    suspend fun unmuteUserInChat(chatId: String, targetUserId: String) =
        call("unmute_user_in_chat", "chat_id" to chatId, "target_user_id" to targetUserId, raw = true)
    suspend fun unpinChat(chatId: String) = call("unpin_chat", "chat_id" to chatId, raw = true)
    suspend fun unreactToMessage(messageId: String, emojiId: String) =
        call("unreact_to_message", "message_id" to messageId, "emoji_id" to emojiId)
    suspend fun unvotePoll(pollId: String) = call("unvote_poll", "poll_id" to pollId)
    suspend fun updateApplicationStatus(applicationId: String, status: String) =
        call("update_application_status", "application_id" to applicationId, "status" to status)
    suspend fun updateChatName(chatId: String, name: String) =
        call("update_chat_name", "chat_id" to chatId, "name" to name, raw = true)
    /**
     * settings is flattened, and chat_id overrides any chat_id inside it. Raw.
     */
    suspend fun updateChatSettings(chatId: String, settings: JsonObject) =
        call("update_chat_settings", "chat_id" to chatId, merge = settings, raw = true)
    suspend fun updateFavoriteFolder(folderId: String, newName: String) =
        call("update_favorite_folder", "folder_id" to folderId, "new_name" to newName)
    /**
     * name is tri-state through nameProvided. With false, the key is left out. With true and null,
     * the call sends null. icon is omitted when null, and rules is nested as an object.
     */
    suspend fun updateFolder(
        folderId: String, nameProvided: Boolean, name: String?, icon: String?, rules: JsonObject,
    ) = call(
        "update_folder", "folder_id" to folderId, "name" to if (nameProvided) name ?: JsonNull else null,
        "icon" to icon, "rules" to rules,
    )
    /**
     * The payload is exactly the keys of body, including any JsonNull values in it.
     */
    suspend fun updateProfile(body: JsonObject) = call("update_profile", merge = body)
    suspend fun updateRequestStatus(requestId: String, status: String) =
        call("update_request_status", "request_id" to requestId, "status" to status)
    suspend fun userSettingsBlockUser(targetUserId: String) =
        call("user_settings_block_user", "target_user_id" to targetUserId)
    suspend fun userSettingsGetInteractions() = call("user_settings_get_interactions")
    suspend fun userSettingsListBlocked() = call("user_settings_list_blocked")
    suspend fun userSettingsSetInteractions(settings: JsonObject) =
        call("user_settings_set_interactions", merge = settings)
    suspend fun userSettingsUnblockUser(targetUserId: String) =
        call("user_settings_unblock_user", "target_user_id" to targetUserId)
    /**
     * optionIds is sent as one array; an empty list sends [].
     */
    suspend fun votePoll(pollId: String, optionIds: List<String>) =
        call("vote_poll", "poll_id" to pollId, "option_ids" to optionIds)
    suspend fun workCalendarAddHoliday(orgId: String, date: String, name: String, isWorkday: Boolean) =
        call("work_calendar_add_holiday", "org_id" to orgId, "date" to date, "name" to name, "is_workday" to isWorkday)
    suspend fun workCalendarGet(orgId: String) = call("work_calendar_get", "org_id" to orgId)
    suspend fun workCalendarImportYear(orgId: String, year: Int) =
        call("work_calendar_import_year", "org_id" to orgId, "year" to year)
    suspend fun workCalendarRemoveHoliday(holidayId: String) =
        call("work_calendar_remove_holiday", "holiday_id" to holidayId)
    /**
     * The two lunch fields become JsonNull when null, so both keys are always present.
     * workdaysMask and the minute values are sent as plain numbers, unchanged.
     */
    suspend fun workCalendarSet(
        orgId: String, enabled: Boolean, timezone: String, workdaysMask: Int, workStartMinute: Int, workEndMinute: Int,
        lunchStartMinute: Int?, lunchEndMinute: Int?,
    ) = call(
        "work_calendar_set", "org_id" to orgId, "enabled" to enabled, "timezone" to timezone,
        "workdays_mask" to workdaysMask, "work_start_minute" to workStartMinute, "work_end_minute" to workEndMinute,
        "lunch_start_minute" to (lunchStartMinute ?: JsonNull), "lunch_end_minute" to (lunchEndMinute ?: JsonNull),
    )

    // ── Бизнес: создание организаций, задач и вакансий, настройки организации, приглашения,
    // отклики, резюме, режим обзора, аналитика заявок ──
    suspend fun createOrganization(
        name: String, legalForm: String?, inn: String?, altName: String?, city: String?, region: String?,
        parentOrgId: String?,
    ) = call(
        "create_organization", "name" to name, "legal_form" to legalForm, "inn" to inn, "alt_name" to altName,
        "city" to city, "region" to region, "parent_org_id" to parentOrgId,
    )
    suspend fun getOrgSettings(orgId: String) = call("get_org_settings", "org_id" to orgId)
    /**
     * name is required. Each other field is omitted when null, so this wrapper cannot send an
     * explicit null for them.
     */
    suspend fun updateOrgSettings(
        orgId: String, name: String, legalForm: String?, inn: String?, altName: String?, city: String?, region: String?,
    ) = call(
        "update_org_settings", "org_id" to orgId, "name" to name, "legal_form" to legalForm, "inn" to inn,
        "alt_name" to altName, "city" to city, "region" to region,
    )
    suspend fun createTask(
        orgId: String, title: String, description: String?, assignee: String?, deadline: String?, reward: String?,
    ) = call(
        "create_task", "org_id" to orgId, "title" to title, "description" to description, "assignee" to assignee,
        "deadline" to deadline, "reward" to reward,
    )
    suspend fun createVacancy(
        orgId: String, title: String, description: String?, department: String?, employmentType: String?,
        requirements: String?, salaryRange: String?,
    ) = call(
        "create_vacancy", "org_id" to orgId, "title" to title, "description" to description,
        "department" to department, "employment_type" to employmentType, "requirements" to requirements,
        "salary_range" to salaryRange,
    )
    suspend fun getOrgInvites() = call("get_org_invites")
    suspend fun getApplications(orgId: String) = call("get_applications", "org_id" to orgId)
    suspend fun getResumes() = call("get_resumes")
    /**
     * Sends org_id only. overviewEnd above optionally carries a session_id.
     */
    suspend fun overviewStart(orgId: String) = call("overview_start", "org_id" to orgId)
    suspend fun overviewStructure(orgId: String) = call("overview_structure", "org_id" to orgId)
    suspend fun reqAnalytics(orgId: String, view: String) = call("req_analytics", "org_id" to orgId, "view" to view)
    suspend fun reqAnalyticsExport(orgId: String, format: String) =
        call("req_analytics_export", "org_id" to orgId, "format" to format)
    // ── Настройки, профиль, избранное: вызовы, которых нет у других областей ──
    /** Политика голосовых и кружков ({voice, circle}) и исключения по пользователям. */
    suspend fun getMediaPolicy() = call("get_media_policy")
    /** Переносит подпапку избранного под [newParentId]; null — в корень категории. */
    suspend fun moveFavoriteFolder(folderId: String, newParentId: String?) =
        call("move_favorite_folder", "folder_id" to folderId, "new_parent_id" to (newParentId ?: JsonNull))
    /** Последняя опубликованная сборка приложения: {version, build_ts, build_date, size}. */
    suspend fun appLatestVersion(platform: String) = call("app_latest_version", "platform" to platform)
    /** Часть APK версии [version]: {data (base64), total}. */
    suspend fun appDownloadChunk(version: String, offset: Long, limit: Int) =
        call("app_download_chunk", "version" to version, "offset" to offset, "limit" to limit)
    // Chats (chats-list): закрепление чата в папке, свои паки стикеров, «печатает» и ник в чате.
    suspend fun folderPinChat(folderId: String, chatId: String) =
        call("folder_pin_chat", "folder_id" to folderId, "chat_id" to chatId)
    suspend fun folderUnpinChat(folderId: String, chatId: String) =
        call("folder_unpin_chat", "folder_id" to folderId, "chat_id" to chatId)
    suspend fun listMyStickerPacks() = call("list_my_sticker_packs")
    suspend fun createStickerPack(name: String) = call("create_sticker_pack", "name" to name)
    suspend fun renameStickerPack(packId: String, name: String) =
        call("rename_sticker_pack", "pack_id" to packId, "name" to name)
    suspend fun setShowTypingPerChat(chatId: String, enabled: Boolean) =
        call("set_show_typing_per_chat", "chat_id" to chatId, "enabled" to enabled)
    /**
     * Raw. per_chat_nickname is non-null and always sent, even when empty.
     */
    suspend fun setMyPerChatNickname(chatId: String, perChatNickname: String) =
        call("set_my_per_chat_nickname", "chat_id" to chatId, "per_chat_nickname" to perChatNickname, raw = true)
}

/**
 * Returns null when the key is missing or holds JsonNull, an object or an array. It also returns
 * null for a primitive whose text is not true or false. Callers here pick their own default with
 * ?:.
 */
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
/**
 * Returns the primitive's text: a string without quotes, or a number as its digits (42 gives
 * "42"). Returns null for JsonNull, a missing key or a non-primitive.
 */
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

/** Настройки «печатает…» из get_chat: общая пользователя, для этого чата и чата по умолчанию. */
data class ChatTypingSettings(val showTypingGlobal: Boolean?, val showTypingImc: Boolean?, val showTyping: Boolean)
