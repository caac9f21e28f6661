package ru.calneria.app.data.api

import android.util.Base64

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    /**
     * Unknown server fields are skipped. A null or unknown enum value becomes the property's
     * default, but only where the property declares one.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    // ── Blog (media / groups / feed) ─────────────────────────────────────────

    suspend fun blogMediaUpdate(
        attachmentId: String,
        fields: Map<String, JsonElement>,
    ): BlogPostMediaModel {
        // Each map entry becomes one payload key, so an empty map sends an empty object.
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        val resp = TransportManager.api.blogMediaUpdate(attachmentId, payload)
        // Only a non-object response or a missing key throws here. A JSON null "attachment" fails
        // later, during decoding.
        val attachElem = (resp as? JsonObject)?.get("attachment")
            ?: throw Exception("blog_media_update: пустой ответ")
        return json.decodeFromJsonElement<BlogPostMediaModel>(attachElem)
    }

    suspend fun blogMediaDetach(attachmentId: String) {
        TransportManager.api.blogMediaDetach(attachmentId)
    }

    suspend fun blogMediaList(postId: String): List<BlogPostMediaModel> {
        val resp = TransportManager.api.blogMediaList(postId)
        // A non-object response or a missing "attachments" key yields an empty list. Create and
        // update throw in the same situation.
        val arr = (resp as? JsonObject)?.get("attachments") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogPostMediaModel.serializer()), arr)
    }

    /** Качает байты вложения (base64 в поле "data") и его MIME-тип с сервера. */
    suspend fun blogMediaBytes(storageKey: String): Pair<ByteArray, String?> {
        val resp = TransportManager.api.blogMediaGetBytes(storageKey)
        // A missing "data" field or a JSON null fails with IllegalStateException. A non-primitive
        // value fails inside jsonPrimitive.
        val dataB64 = resp["data"]?.jsonPrimitive?.contentOrNull
            ?: error("blog_media_get_bytes: no data")
        val mime = resp["mime_type"]?.jsonPrimitive?.contentOrNull
        // DEFAULT accepts line breaks in the text. Malformed base64 throws
        // IllegalArgumentException. The MIME type may be null.
        return Pair(Base64.decode(dataB64, Base64.DEFAULT), mime)
    }

    suspend fun blogMediaGroupCreate(
        postId: String,
        attachmentIds: List<String>,
        title: String? = null,
    ): BlogPostImageGroupModel {
        val resp = TransportManager.api.blogMediaGroupCreate(postId, attachmentIds, title)
        val grpElem = (resp as? JsonObject)?.get("group")
            ?: throw Exception("blog_media_group_create: пустой ответ")
        return json.decodeFromJsonElement<BlogPostImageGroupModel>(grpElem)
    }

    suspend fun blogMediaGroupUpdate(groupId: String, fields: Map<String, JsonElement>) {
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        TransportManager.api.blogMediaGroupUpdate(groupId, payload)
    }

    suspend fun blogMediaGroupDelete(groupId: String) {
        TransportManager.api.blogMediaGroupDelete(groupId)
    }

    suspend fun blogFeedMain(cursor: String? = null, limit: Int = 20): FeedPageModel {
        val resp = TransportManager.api.blogFeedMain(cursor, limit)
        // Unlike the other calls, this decodes the whole response, not one field of it.
        return json.decodeFromJsonElement(FeedPageModel.serializer(), resp)
    }

    suspend fun blogFeedBored(
        cursor: String? = null,
        limit: Int = 20,
        filterTopicIds: List<Int>? = null,
    ): FeedPageModel {
        val resp = TransportManager.api.blogFeedBored(cursor, limit, filterTopicIds)
        return json.decodeFromJsonElement(FeedPageModel.serializer(), resp)
    }

    suspend fun blogPromoBan(blogId: String, reason: String? = null) {
        TransportManager.api.blogPromoBan(blogId, reason)
    }

    suspend fun blogPromoUnban(blogId: String) {
        TransportManager.api.blogPromoUnban(blogId)
    }

    suspend fun blogPromoListBans(): JsonObject =
        TransportManager.api.blogPromoListBans()

    // ── Blog (search) ─────────────────────────────────────────────────────────

    suspend fun blogSearchBlogs(query: String, limit: Int = 30, cursor: String? = null): List<BlogModel> {
        val resp = TransportManager.api.blogSearchBlogs(query, limit, cursor)
        val arr = (resp as? JsonObject)?.get("blogs") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogModel.serializer()), arr)
    }

    suspend fun blogSearchPosts(query: String, limit: Int = 30, cursor: String? = null): FeedPageModel {
        val resp = TransportManager.api.blogSearchPosts(query, limit, cursor)
        val obj = resp as? JsonObject
        // If the response is not an object, the page has no items and a null cursor.
        val posts = obj?.get("posts")?.let {
            json.decodeFromJsonElement(ListSerializer(BlogPostModel.serializer()), it)
        }?.map { FeedItemModel(it) } ?: emptyList()
        val nextCursor = obj?.get("next_cursor")?.jsonPrimitive?.contentOrNull
        return FeedPageModel(items = posts, nextCursor = nextCursor)
    }

}
