package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding. coerceInputValues
     * swaps a null or unknown enum value for the property's default when the property is
     * non-nullable and has a default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    // MARK: - Блоги

    /** Получить пост по id. */
    suspend fun blogPostGet(postId: String): BlogPostModel {
        // Decoding throws a SerializationException when the response does not fit BlogPostModel,
        // even with the lenient settings above.
        val raw = TransportManager.api.blogPostGet(postId)
        return json.decodeFromJsonElement(BlogPostModel.serializer(), raw)
    }

    /** Страница постов блога. */
    suspend fun blogPostListInBlog(
        blogId: String, limit: Int = 50, cursor: String? = null,
    ): FeedPageModel {
        val raw = TransportManager.api.blogPostListInBlog(blogId, limit, cursor)
        // A response without "posts" yields an empty page rather than an error. Each post is
        // wrapped as FeedItemModel(post = it), keeping server order.
        val postsEl = raw["posts"]
        val items = postsEl?.let {
            json.decodeFromJsonElement(ListSerializer(BlogPostModel.serializer()), it)
        }?.map { FeedItemModel(post = it) } ?: emptyList()
        // A missing or JSON-null "next_cursor" gives a null cursor. A non-primitive value makes
        // jsonPrimitive throw instead.
        val nextCursor = raw["next_cursor"]?.jsonPrimitive?.contentOrNull
        return FeedPageModel(posts = items, nextCursor = nextCursor)
    }

    /** Закрепить пост. */
    suspend fun blogPostPin(postId: String) {
        TransportManager.api.blogPostPin(postId)
    }

    /** Открепить пост. */
    suspend fun blogPostUnpin(postId: String) {
        TransportManager.api.blogPostUnpin(postId)
    }

    /** Закрыть/открыть комментарии. */
    suspend fun blogPostCloseComments(postId: String, closed: Boolean) {
        TransportManager.api.blogPostCloseComments(postId, closed)
    }

    /** Установить метки поста. */
    suspend fun blogPostSetMarks(postId: String, marks: List<String>) {
        TransportManager.api.blogPostSetMarks(postId, marks)
    }

    /** Автосохранение черновика. */
    suspend fun blogPostAutosave(postId: String, blogId: String, snapshot: JsonObject) {
        TransportManager.api.blogPostAutosave(postId, blogId, snapshot)
    }

    /** Зафиксировать просмотр. */
    suspend fun blogPostView(postId: String, citationId: String? = null) {
        TransportManager.api.blogPostView(postId, citationId)
    }

    /** Поставить реакцию. */
    suspend fun blogPostReact(postId: String, emojiId: String) {
        TransportManager.api.blogPostReact(postId, emojiId)
    }

    /** Убрать реакцию. */
    suspend fun blogPostUnreact(postId: String, emojiId: String) {
        TransportManager.api.blogPostUnreact(postId, emojiId)
    }

    /** Реакции на пост. */
    suspend fun blogPostListReactions(postId: String): JsonObject =
        TransportManager.api.blogPostListReactions(postId)

    /** Создать комментарий. */
    suspend fun blogCommentCreate(
        postId: String, body: String, parentId: String? = null,
    ): BlogCommentModel {
        val result = TransportManager.api.blogCommentCreate(postId, body, parentId)
        // Ответ {"comment": {...}}; без поля "comment" — ошибка
        return json.decodeFromJsonElement(BlogCommentModel.serializer(), result["comment"] ?: throw Exception("blog_comment_create: пустой ответ"))
    }

    /** Удалить комментарий. */
    suspend fun blogCommentDelete(commentId: String) {
        TransportManager.api.blogCommentDelete(commentId)
    }

    /** Список комментариев поста. */
    suspend fun blogCommentList(
        postId: String, limit: Int = 50, cursor: String? = null,
    ): BlogCommentListResponse {
        val raw = TransportManager.api.blogCommentList(postId, limit, cursor)
        return json.decodeFromJsonElement(BlogCommentListResponse.serializer(), raw)
    }

    /** Поддерево комментария. */
    suspend fun blogCommentSubtree(commentId: String): BlogCommentListResponse {
        val raw = TransportManager.api.blogCommentSubtree(commentId)
        return json.decodeFromJsonElement(BlogCommentListResponse.serializer(), raw)
    }

    /** Реакции на комментарий: поставить / убрать / список. */
    suspend fun blogCommentReact(commentId: String, emojiId: String) {
        TransportManager.api.blogCommentReact(commentId, emojiId)
    }

    suspend fun blogCommentUnreact(commentId: String, emojiId: String) {
        TransportManager.api.blogCommentUnreact(commentId, emojiId)
    }

    suspend fun blogCommentListReactions(commentId: String): JsonObject =
        TransportManager.api.blogCommentListReactions(commentId)

    /** Прикрепить медиа к посту; alt, caption и license_url передаются, только если заданы. */
    suspend fun blogMediaAttach(
        postId: String, mediaId: String, kind: String,
        position: Int? = null, alt: String? = null, caption: String? = null, licenseUrl: String? = null,
    ): BlogPostMediaModel {
        // Only non-null arguments become keys, so with alt, caption and licenseUrl all null an
        // empty object {} is still sent as attrs.
        val attrs = buildJsonObject {
            alt?.let { put("alt", it) }
            caption?.let { put("caption", it) }
            licenseUrl?.let { put("license_url", it) }
        }
        // position is passed through as is, null included; it is not checked or defaulted here.
        val result = TransportManager.api.blogMediaAttach(postId, mediaId, kind, position, attrs)
        // Only an absent "attachment" key hits the elvis branch. Any present value goes to the
        // decoder, which throws if it does not match BlogPostMediaModel.
        return json.decodeFromJsonElement(BlogPostMediaModel.serializer(), result["attachment"] ?: throw Exception("blog_media_attach: пустой ответ"))
    }

}
