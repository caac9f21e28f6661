package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Calls for blogs, citations, blog moderation and content marks, which forward to the
// transport layer and decode its results.
object ApiEndpoints {

    /**
     * Unknown keys are skipped so extra server fields don't fail decoding, and JSON null or
     * unknown enum values fall back to the property's default where one exists.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    // ══════════════════════════════════════════════════════════════════════
    //  BLOGS — search + by-tag browse
    // ══════════════════════════════════════════════════════════════════════

    suspend fun blogSearchBlogs(query: String, limit: Int = 30, cursor: String? = null): List<BlogModel> {
        val data = TransportManager.api.blogSearchBlogs(query, limit, cursor)
        // Only a missing "blogs" key returns empty. A present value is decoded as a list and must
        // be an array.
        val arr  = data["blogs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogModel.serializer()), arr)
    }

    suspend fun blogSearchByTag(tag: String, limit: Int = 30, cursor: String? = null): FeedPageModel {
        val data  = TransportManager.api.blogSearchByTag(tag, limit, cursor)
        val arr   = data["posts"]
        // Without "posts" the page still carries its cursor, so an empty page can point onward.
        val items = if (arr != null)
            json.decodeFromJsonElement(
                ListSerializer(BlogPostModel.serializer()), arr).map { FeedItemModel(it) }
        else emptyList()
        // Null when "next_cursor" is absent or JSON null.
        val nextCur = data["next_cursor"]?.jsonPrimitive?.contentOrNull
        return FeedPageModel(items, nextCur)
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Citations + Blog Moderation + Content Marks
    // ══════════════════════════════════════════════════════════════════════

    suspend fun blogCitationRegister(postId: String, chunk: String, context: JsonObject? = null): String? {
        val data = TransportManager.api.blogCitationRegister(postId, chunk, context)
        // Null when the response carries no "citation_id".
        return data["citation_id"]?.jsonPrimitive?.contentOrNull
    }
    suspend fun blogCitationView(citationId: String) {
        TransportManager.api.blogCitationView(citationId)
    }
    suspend fun blogCitationStats(postId: String): JsonObject =
        TransportManager.api.blogCitationStats(postId)
    suspend fun blogCitationList(postId: String): JsonObject =
        TransportManager.api.blogCitationList(postId)

    suspend fun blogModBan(blogId: String, targetUserId: String, reason: String? = null) {
        TransportManager.api.blogModBan(blogId, targetUserId, reason)
    }
    suspend fun blogModUnban(blogId: String, targetUserId: String) {
        TransportManager.api.blogModUnban(blogId, targetUserId)
    }
    suspend fun blogModListBans(blogId: String): JsonObject =
        TransportManager.api.blogModListBans(blogId)
    suspend fun blogModCloseComments(blogId: String, closed: Boolean) {
        TransportManager.api.blogModCloseComments(blogId, closed)
    }

    suspend fun contentMarksListCatalog(): List<ContentMarkCatalogModel> {
        val data = TransportManager.api.contentMarksListCatalog()
        val arr = data["marks"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContentMarkCatalogModel.serializer()), arr)
    }
    suspend fun contentMarksSetPref(markCode: String, pref: String) {
        TransportManager.api.contentMarksSetPref(markCode, pref)
    }
    suspend fun contentMarksListPrefs(): List<UserContentMarkPrefModel> {
        val data = TransportManager.api.contentMarksListPrefs()
        val arr = data["prefs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(UserContentMarkPrefModel.serializer()), arr)
    }
    suspend fun contentMarksBlock(markCode: String) {
        TransportManager.api.contentMarksBlock(markCode)
    }
    suspend fun contentMarksUnblock(markCode: String) {
        TransportManager.api.contentMarksUnblock(markCode)
    }
    suspend fun contentMarksListBlocked(): List<String> {
        val data = TransportManager.api.contentMarksListBlocked()
        // A missing or non-array "blocked" gives an empty list. JSON null entries are dropped, but
        // an object or array entry makes jsonPrimitive throw.
        val arr = data["blocked"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it.jsonPrimitive.contentOrNull }
    }
    suspend fun contentMarksAdminSetBlog(blogId: String, marks: List<String>) {
        TransportManager.api.contentMarksAdminSetBlog(blogId, marks)
    }
    suspend fun contentMarksAdminGetBlog(blogId: String): List<String> {
        val data = TransportManager.api.contentMarksAdminGetBlog(blogId)
        // Same rule as the blocked list: only a JSON array is read, and null entries are skipped.
        val arr = data["marks"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it.jsonPrimitive.contentOrNull }
    }

}
