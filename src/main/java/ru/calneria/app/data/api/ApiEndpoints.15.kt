package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

object ApiEndpoints {

    /**
     * Unknown server fields are skipped. With `coerceInputValues`, a null or unknown enum value
     * for a non-null field with a default takes that default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /** Создать блог. Id берётся из `id` ответа, иначе из `blog.id`. */
    suspend fun blogCreate(name: String, description: String): String {
        val r = TransportManager.api.blogCreate(name, description)
        // A JSON null `id` gives null here and falls through to `blog.id`. A non-primitive `id`
        // makes `jsonPrimitive` throw instead.
        val idDirect = r["id"]?.jsonPrimitive?.contentOrNull
        if (idDirect != null) return idDirect
        // The safe cast turns a `blog` that is not an object into null, so that case ends in the
        // exception below rather than a cast error.
        val idNested = r["blog"]?.let { it as? JsonObject }
            ?.get("id")?.jsonPrimitive?.contentOrNull
        return idNested
            ?: throw Exception("blog_create: пустой ответ (нет id)")
    }

    /** Обновить настройки блога. Возвращает обновлённый блог. */
    suspend fun blogUpdate(blogId: String, fields: Map<String, JsonElement>): BlogModel {
        val r = TransportManager.api.blogUpdate(
            blogId, buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        )
        // A missing `blog` throws here, whereas the list calls below return an empty list when
        // their key is absent.
        val node = r["blog"]
            ?: throw Exception("blog_update: пустой ответ")
        return json.decodeFromJsonElement(BlogModel.serializer(), node)
    }

    /** Удалить блог. */
    suspend fun blogDelete(blogId: String) {
        TransportManager.api.blogDelete(blogId)
    }

    /** Получить один блог; при пустом ответе бросает Exception. */
    suspend fun blogGet(blogId: String): BlogModel {
        val r = TransportManager.api.blogGet(blogId)
        val node = r["blog"] ?: throw Exception("blog_get: пустой ответ")
        return json.decodeFromJsonElement(BlogModel.serializer(), node)
    }

    /** Мои блоги. */
    suspend fun blogListMine(): List<BlogModel> {
        val r = TransportManager.api.blogListMine()
        // No `blogs` key means no blogs rather than an error.
        val arr = r["blogs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogModel.serializer()), arr)
    }

    // ── Фичи блогов: монетизация, подписки, дефолты ─────────────

    /** Включить/выключить продвижение блога. */
    suspend fun blogSetPromo(blogId: String, enabled: Boolean) {
        TransportManager.api.blogSetPromo(blogId, enabled)
    }

    /** Цена платного доступа в копейках. */
    suspend fun blogSetPaidPrice(blogId: String, priceKopecks: Long?) {
        // The price is in kopecks, so 299 roubles is 29900. Null is passed through unchanged.
        TransportManager.api.blogSetPaidPrice(blogId, priceKopecks)
    }

    /** Дефолты блога для новых постов — каждый флаг опционален. */
    suspend fun blogSetDefaults(
        blogId: String,
        commentsEnabled: Boolean? = null,
        tocEnabled: Boolean? = null,
        subscriberNotifications: Boolean? = null,
    ) {
        // Each null flag is passed through unchanged, next to the ones that are set.
        TransportManager.api.blogSetDefaults(blogId, commentsEnabled, tocEnabled, subscriberNotifications)
    }

    /** Задать темы-интересы блога. */
    suspend fun blogSetInterests(blogId: String, topicIds: List<Int>) {
        TransportManager.api.blogSetInterests(blogId, topicIds)
    }

    /** Подписаться на блог. */
    suspend fun blogSubscribe(blogId: String): JsonObject =
        TransportManager.api.blogSubscribe(blogId)

    /** Отписаться от блога. */
    suspend fun blogUnsubscribe(blogId: String) {
        TransportManager.api.blogUnsubscribe(blogId)
    }

    /** Включить/выключить уведомления о постах блога. */
    suspend fun blogSetNotifications(blogId: String, enabled: Boolean) {
        TransportManager.api.blogSetNotifications(blogId, enabled)
    }

    /** Список моих подписок на блоги. */
    suspend fun blogListSubscriptions(): List<BlogSubscriptionModel> {
        val r = TransportManager.api.blogListSubscriptions()
        // No `subscriptions` key means no subscriptions rather than an error.
        val arr = r["subscriptions"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogSubscriptionModel.serializer()), arr)
    }

    // ── Посты в блог ───────────────────────────

    /** Создать пост в блоге. Возвращает id поста (из `id` или `post_id`). */
    suspend fun blogPostCreate(blogId: String, fields: Map<String, JsonElement>): String {
        // Map keys are unique, so every field lands in the body once.
        val r = TransportManager.api.blogPostCreate(
            blogId, buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        )
        // `id` is preferred over `post_id`. The error message carries the whole response so an
        // unexpected shape can be seen.
        return r["id"]?.jsonPrimitive?.contentOrNull
            ?: r["post_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("blog_post_create: не вернул id (ответ: $r)")
    }

    /** Опубликовать пост немедленно. */
    suspend fun blogPostPublish(postId: String) {
        TransportManager.api.blogPostPublish(postId)
    }

    /** Запланировать публикацию поста на момент `publishAt`. */
    suspend fun blogPostSchedule(postId: String, publishAt: String) {
        TransportManager.api.blogPostSchedule(postId, publishAt)
    }

    /** Патч полей поста. */
    suspend fun blogPostEdit(postId: String, fields: Map<String, JsonElement>) {
        val envelope = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        TransportManager.api.blogPostEdit(postId, envelope)
    }

    /** Удалить пост. */
    suspend fun blogPostDelete(postId: String) {
        TransportManager.api.blogPostDelete(postId)
    }
}
