// Stands in for the app's server for local runs and tests (not the real server): blogs, posts and
// their drafts, the feeds, subscriptions, reactions, comments, media bytes, interest topics and
// paid subscriptions. No payment is made: the store answers as one that has not been paid.
package ru.calneria.stub

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Keeps blogs, posts, comments and paid subscriptions in the insertion-ordered maps of a
 * BlogStore, which is reached through the server state. Each named call is answered by a handler
 * in blogHandlers: it takes the caller context and the JSON payload, and it either returns a JSON
 * object or throws ApiError with a code. Lookups go through blog/ownBlog and post/ownPost. A
 * missing id gives a NOT_FOUND code, a non-owner gives a FORBIDDEN code, and a post that is not
 * published is found only by its author. Lists, feeds and comments are cut by page, which reads
 * the offset from "cursor" and returns 20 items unless "limit" says otherwise. postJson merges a
 * post's stored fields with counts computed on the spot. It sends an empty body_html to anyone
 * canRead refuses: a reader of a priced blog who is neither its owner nor an active paid
 * subscriber. A paid subscription is created only after a test sets storePaid.
 */
class Blog(val id: String, var name: String, var description: String?, val ownerId: String, val createdAt: String) {
    var avatarUrl: String? = null
    var coverUrl: String? = null
    var priceKopecks: Long? = null
    var promo = false
    var commentsDefault = true
    var tocDefault = false
    var notifyFree = true
    var topicIds = listOf<Int>()
    /** user id → notifications enabled */
    val subscribers = LinkedHashMap<String, Boolean>()
}

class Post(val id: String, val blog: Blog, val authorId: String, val createdAt: String) {
    var fields = JsonObject(emptyMap())
    var status = "draft"
    var marks = listOf<String>()
    var publishedAt: String? = null
    var scheduledAt: String? = null
    var updatedAt: String? = null
    var views = 0L
    /** emoji id → users */
    val reactions = LinkedHashMap<String, LinkedHashSet<String>>()
}

class Comment(val id: String, val post: Post, val authorId: String, val parentId: String?, val body: String, val createdAt: String)

class PaidSubscription(val id: String, val blogId: String, val userId: String, val price: Long, val startAt: String) {
    var status = "active"
    var endAt: String? = null
}

/** The blogs' part of the server state. */
class BlogStore {
    val blogs = LinkedHashMap<String, Blog>()
    val posts = LinkedHashMap<String, Post>()
    val comments = LinkedHashMap<String, Comment>()
    val paid = LinkedHashMap<String, PaidSubscription>()
    /** The payment store charges nothing: false until a test says otherwise. */
    var storePaid = false
}

private val POST_REACTIONS = linkedMapOf("thumbs_up" to "👍", "fire" to "🔥", "heart" to "❤", "eyes" to "👀")
private val TOPICS = listOf("tech" to "Технологии", "science" to "Наука", "art" to "Искусство", "travel" to "Путешествия")
private val MARKS = listOf("politics" to "Политика", "violence" to "Насилие", "spoilers" to "Спойлеры", "18plus" to "18+")
private val POST_FIELDS = setOf("title", "body_html", "preview_text", "privacy_level", "tags", "comments_enabled", "toc_enabled", "main_image_url")

internal val blogHandlers: Map<String, Handler> = mapOf(
    "blog_create" to { ctx, p ->
        val name = p.str("name")?.trim().orEmpty()
        val description = p.str("description")
        when {
            name.isEmpty() -> throw ApiError("BLOG_NAME_EMPTY")
            name.length > 200 -> throw ApiError("BLOG_NAME_TOO_LONG")
            (description?.length ?: 0) > 2000 -> throw ApiError("BLOG_DESCRIPTION_TOO_LONG")
            ctx.blogs.blogs.values.any { it.name.equals(name, ignoreCase = true) } -> throw ApiError("BLOG_NAME_TAKEN")
        }
        val blog = Blog(newId(), name, description, ctx.me.id, ctx.state.stamp())
        ctx.blogs.blogs[blog.id] = blog
        obj("id" to blog.id, "blog" to ctx.blogJson(blog))
    },
    "blog_get" to { ctx, p -> obj("blog" to ctx.blogJson(ctx.blog(p))) },
    "blog_list_mine" to { ctx, _ -> obj("blogs" to ctx.blogs.blogs.values.filter { it.ownerId == ctx.me.id }.map { ctx.blogJson(it) }) },
    "blog_update" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        p.str("name")?.trim()?.let { if (it.isEmpty()) throw ApiError("BLOG_NAME_EMPTY"); blog.name = it }
        if ("description" in p) blog.description = p.str("description")
        if ("avatar_url" in p) blog.avatarUrl = p.str("avatar_url")
        if ("cover_url" in p) blog.coverUrl = p.str("cover_url")
        obj("blog" to ctx.blogJson(blog))
    },
    "blog_delete" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        ctx.blogs.blogs -= blog.id
        ctx.blogs.posts.values.removeIf { it.blog === blog }
        obj()
    },
    "blog_set_defaults" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        p.bool("comments_enabled")?.let { blog.commentsDefault = it }
        p.bool("toc_enabled")?.let { blog.tocDefault = it }
        p.bool("subscriber_notifications")?.let { blog.notifyFree = it }
        obj()
    },
    "blog_set_paid_price" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        val price = p.long("price_kopecks")
        if (price != null && price <= 0) throw ApiError("PRICE_INVALID")
        blog.priceKopecks = price
        obj()
    },
    "blog_set_promo" to { ctx, p -> ctx.ownBlog(p).promo = p.bool("enabled") ?: false; obj() },
    "blog_set_interests" to { ctx, p ->
        ctx.ownBlog(p).topicIds = (p["topic_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull } ?: emptyList()
        obj()
    },
    "blog_paid_stats_for_owner" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        val active = ctx.blogs.paid.values.filter { it.blogId == blog.id && it.status == "active" }
        obj("active_subscriber_count" to active.size, "total_revenue_kopecks_this_month" to active.sumOf { it.price })
    },
    "content_marks_admin_get_blog" to { ctx, p -> ctx.blog(p); obj("marks" to emptyList<String>()) },
    "content_marks_list_catalog" to { _, _ ->
        obj("marks" to MARKS.map { (code, title) -> obj("code" to code, "title_ru" to title, "is_active" to true) })
    },
    "interest_topics_list" to { _, _ ->
        obj("topics" to TOPICS.mapIndexed { i, (code, title) ->
            obj("id" to i + 1, "code" to code, "title_ru" to title, "is_active" to true, "sort_order" to i)
        })
    },
    "blog_mod_list_bans" to { ctx, p -> ctx.ownBlog(p); obj("bans" to emptyList<String>()) },
    "blog_mod_unban" to { ctx, p -> ctx.ownBlog(p); obj() },
    "blog_subscribe" to { ctx, p ->
        val blog = ctx.blog(p)
        if (blog.ownerId == ctx.me.id) throw ApiError("OWNER_CANNOT_SUBSCRIBE")
        val notify = blog.subscribers.getOrPut(ctx.me.id) { true }
        obj("notifications_enabled" to notify, "birth_date_modal_required" to false)
    },
    "blog_unsubscribe" to { ctx, p -> ctx.blog(p).subscribers -= ctx.me.id; obj() },
    "blog_set_notifications" to { ctx, p ->
        val blog = ctx.blog(p)
        if (ctx.me.id !in blog.subscribers) throw ApiError("NOT_SUBSCRIBED")
        blog.subscribers[ctx.me.id] = p.bool("enabled") ?: true
        obj()
    },
    "blog_list_subscriptions" to { ctx, _ ->
        obj("subscriptions" to ctx.blogs.blogs.values.filter { ctx.me.id in it.subscribers }.map {
            obj("blog_id" to it.id, "blog_name" to it.name, "notifications_enabled" to it.subscribers[ctx.me.id])
        })
    },
    "blog_post_create" to { ctx, p ->
        val blog = ctx.ownBlog(p)
        val post = Post(newId(), blog, ctx.me.id, ctx.state.stamp())
        post.fields = JsonObject(p.filterKeys { it in POST_FIELDS })
        ctx.blogs.posts[post.id] = post
        obj("id" to post.id, "post_id" to post.id)
    },
    "blog_post_get" to { ctx, p -> ctx.postJson(ctx.post(p)) },
    "blog_post_edit" to { ctx, p -> ctx.editPost(p); obj() },
    "blog_post_autosave" to { ctx, p -> ctx.editPost(p); obj() },
    "blog_post_set_marks" to { ctx, p -> ctx.ownPost(p).marks = p.strings("marks"); obj() },
    "blog_post_publish" to { ctx, p ->
        val post = ctx.ownPost(p)
        if (post.fields.str("title").isNullOrBlank()) throw ApiError("POST_TITLE_EMPTY")
        post.status = "published"
        post.publishedAt = ctx.state.stamp()
        obj()
    },
    "blog_post_schedule" to { ctx, p ->
        val post = ctx.ownPost(p)
        val at = p.need("publish_at")
        if (!Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}.*""").matches(at)) throw ApiError("SCHEDULE_TIME_INVALID")
        post.status = "scheduled"
        post.scheduledAt = at
        obj()
    },
    "blog_post_list_in_blog" to { ctx, p ->
        val blog = ctx.blog(p)
        val visible = ctx.blogs.posts.values.filter { it.blog === blog && (it.status == "published" || blog.ownerId == ctx.me.id) }
            .sortedByDescending { it.publishedAt ?: it.createdAt }
        val (page, next) = page(visible, p)
        obj("posts" to page.map { ctx.postJson(it) }, "next_cursor" to next)
    },
    "blog_feed_main" to { ctx, p ->
        val mine = ctx.blogs.blogs.values.filter { it.ownerId == ctx.me.id || ctx.me.id in it.subscribers }.toSet()
        val items = ctx.published().filter { it.blog in mine || it.blog.promo }
        val (page, next) = page(items, p)
        obj("items" to page.map { post ->
            val promo = post.blog !in mine
            obj("post" to ctx.postJson(post), "is_promo" to promo, "promo_label" to if (promo) "Промо" else null)
        }, "next_cursor" to next)
    },
    "blog_feed_bored" to { ctx, p ->
        val topics = (p["filter_topic_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
        val items = ctx.published().filter {
            it.blog.ownerId != ctx.me.id && ctx.me.id !in it.blog.subscribers &&
                (topics == null || it.blog.topicIds.any { t -> t in topics })
        }
        val (page, next) = page(items, p)
        obj("items" to page.map { obj("post" to ctx.postJson(it), "is_promo" to false) }, "next_cursor" to next)
    },
    "blog_post_view" to { ctx, p -> ctx.post(p).views++; obj() },
    "blog_post_react" to { ctx, p -> ctx.reactPost(p, add = true) },
    "blog_post_unreact" to { ctx, p -> ctx.reactPost(p, add = false) },
    "blog_comment_list" to { ctx, p ->
        val post = ctx.post(p)
        val all = ctx.blogs.comments.values.filter { it.post === post }
        val (page, next) = page(all, p)
        obj("comments" to page.map { commentJson(it) }, "next_cursor" to next)
    },
    "blog_comment_create" to { ctx, p ->
        val post = ctx.post(p)
        val body = p.str("body")?.trim().orEmpty()
        val parent = p.str("parent_id")?.let { ctx.blogs.comments[it] ?: throw ApiError("COMMENT_PARENT_DELETED") }
        when {
            body.isEmpty() -> throw ApiError("COMMENT_BODY_EMPTY")
            body.length > 4000 -> throw ApiError("COMMENT_BODY_TOO_LONG")
            post.status != "published" || !ctx.canRead(post.blog) -> throw ApiError("POST_NOT_AVAILABLE")
            post.fields.bool("comments_enabled") ?: post.blog.commentsDefault == false -> throw ApiError("COMMENTS_DISABLED")
        }
        val c = Comment(newId(), post, ctx.me.id, parent?.id, body, ctx.state.stamp())
        ctx.blogs.comments[c.id] = c
        obj("comment" to commentJson(c))
    },
    "blog_comment_delete" to { ctx, p ->
        val c = ctx.blogs.comments[p.need("comment_id")] ?: throw ApiError("COMMENT_NOT_FOUND")
        if (c.authorId != ctx.me.id && c.post.blog.ownerId != ctx.me.id) throw ApiError("FORBIDDEN")
        fun drop(id: String) {
            ctx.blogs.comments -= id
            ctx.blogs.comments.values.filter { it.parentId == id }.map { it.id }.forEach(::drop)
        }
        drop(c.id)
        obj()
    },
    "blog_media_get_bytes" to { ctx, p ->
        val file = ctx.state.files[p.need("storage_key")] ?: throw ApiError("MEDIA_NOT_FOUND")
        obj("data" to Base64.getEncoder().encodeToString(file.bytes), "mime_type" to file.mime)
    },
    "blog_paid_can_access" to { ctx, p -> obj("can_access" to ctx.canRead(ctx.blog(p))) },
    "blog_paid_subscribe" to { ctx, p ->
        val blog = ctx.blog(p)
        val price = blog.priceKopecks ?: throw ApiError("BLOG_NOT_PAID")
        when {
            blog.ownerId == ctx.me.id -> throw ApiError("OWNER_CANNOT_SUBSCRIBE")
            ctx.blogs.paid.values.any { it.blogId == blog.id && it.userId == ctx.me.id && it.status == "active" } ->
                throw ApiError("PAID_ALREADY_SUBSCRIBED")
            !ctx.blogs.storePaid -> throw ApiError("PAID_CHARGE_FAILED")
        }
        val sub = PaidSubscription(newId(), blog.id, ctx.me.id, price, ctx.state.stamp())
        ctx.blogs.paid[sub.id] = sub
        obj("paid_subscription" to paidJson(sub))
    },
    "blog_paid_list_mine" to { ctx, _ ->
        obj("paid_subscriptions" to ctx.blogs.paid.values.filter { it.userId == ctx.me.id }.map { paidJson(it) })
    },
    "blog_paid_cancel" to { ctx, p ->
        val sub = ctx.blogs.paid[p.need("paid_subscription_id")]?.takeIf { it.userId == ctx.me.id }
            ?: throw ApiError("PAID_SUBSCRIPTION_NOT_FOUND")
        sub.status = "cancelled"
        sub.endAt = ctx.state.stamp()
        obj()
    },
)

internal val Ctx.blogs get() = state.blogs

private fun Ctx.blog(p: JsonObject) = blogs.blogs[p.need("blog_id")] ?: throw ApiError("BLOG_NOT_FOUND")
private fun Ctx.ownBlog(p: JsonObject) = blog(p).also { if (it.ownerId != me.id) throw ApiError("BLOG_FORBIDDEN") }

/** A draft is seen by its author only. */
private fun Ctx.post(p: JsonObject) = blogs.posts[p.need("post_id")]
    ?.takeIf { it.status == "published" || it.authorId == me.id } ?: throw ApiError("POST_NOT_FOUND")
private fun Ctx.ownPost(p: JsonObject) = post(p).also { if (it.authorId != me.id) throw ApiError("FORBIDDEN") }

private fun Ctx.editPost(p: JsonObject) {
    val post = ownPost(p)
    post.fields = JsonObject(post.fields + p.filterKeys { it in POST_FIELDS })
    post.updatedAt = state.stamp()
}

private fun Ctx.canRead(blog: Blog) = blog.priceKopecks == null || blog.ownerId == me.id ||
    blogs.paid.values.any { it.blogId == blog.id && it.userId == me.id && it.status == "active" }

internal fun Ctx.published() = blogs.posts.values.filter { it.status == "published" }.sortedByDescending { it.publishedAt }

private fun Ctx.reactPost(p: JsonObject, add: Boolean): JsonObject {
    val post = post(p)
    val emoji = p.need("emoji_id")
    if (emoji !in POST_REACTIONS) throw ApiError("REACTION_NOT_ALLOWED")
    val users = post.reactions.getOrPut(emoji) { LinkedHashSet() }
    if (add) users += me.id else users -= me.id
    return obj()
}

/** One page of [items] from the offset in "cursor"; the next cursor is null on the last page. */
private fun <T> page(items: List<T>, p: JsonObject): Pair<List<T>, String?> {
    val from = p.str("cursor")?.toIntOrNull() ?: 0
    val limit = p.int("limit") ?: 20
    val end = minOf(items.size, from + limit)
    return items.subList(minOf(from, end), end) to (if (end < items.size) end.toString() else null)
}

private fun Ctx.blogJson(b: Blog) = obj(
    "id" to b.id, "name" to b.name, "description" to b.description, "owner_id" to b.ownerId,
    "avatar_url" to b.avatarUrl, "cover_url" to b.coverUrl, "subscriber_count" to b.subscribers.size,
    "paid_subscription_price_kopecks" to b.priceKopecks, "topic_ids" to b.topicIds,
    "default_comments_enabled" to b.commentsDefault, "default_toc_enabled" to b.tocDefault,
    "subscriber_notifications_free" to b.notifyFree, "cross_blog_promo_enabled" to b.promo,
)

/** A paid blog's post comes without its text to readers who have no paid subscription, in every answer. */
private fun Ctx.postJson(post: Post) = JsonObject(post.fields + obj(
    "id" to post.id, "blog_id" to post.blog.id, "author_id" to post.authorId, "status" to post.status,
    "content_marks" to post.marks, "view_count" to post.views, "created_at" to post.createdAt,
    "published_at" to post.publishedAt, "scheduled_at" to post.scheduledAt, "updated_at" to post.updatedAt,
    "comment_count" to blogs.comments.values.count { it.post === post },
    "reactions" to post.reactions.filterValues { it.isNotEmpty() }.map { (id, users) ->
        obj("emoji_id" to id, "display" to POST_REACTIONS[id], "count" to users.size)
    },
    "my_reactions" to post.reactions.filterValues { me.id in it }.keys.toList(),
).filterValues { it !is JsonNull } + (if (canRead(post.blog)) emptyMap() else mapOf("body_html" to JsonPrimitive(""))))

private fun commentJson(c: Comment) = obj(
    "id" to c.id, "post_id" to c.post.id, "author_id" to c.authorId, "parent_id" to c.parentId,
    "body" to c.body, "created_at" to c.createdAt,
)

private fun paidJson(s: PaidSubscription) = obj(
    "id" to s.id, "blog_id" to s.blogId, "price_kopecks_at_subscribe" to s.price,
    "subscription_start_at" to s.startAt, "subscription_end_at" to s.endAt, "status" to s.status,
    "created_at" to s.startAt,
)

/** The blogs' state of this server, for tests that set up what no client call does (a paid store, say). */
val StubServer.blogs: BlogStore get() = state.blogs
