// Stands in for the app's server for local runs and tests (not the real server): favorites with
// their subfolders and cloud quota, chat-list folders, and content folders with their feed.
package ru.calneria.stub

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class Favorite(
    val id: String, val kind: String, val originalId: String, val chatId: String?, val authorId: String?,
    val sentAt: String?, val savedAt: String, var folderId: String?, val note: String?, val bytes: Long,
)

class FavoriteFolder(val id: String, val parentId: String?, var name: String, val category: String, var position: Int, val depth: Int)

class ChatFolder(val id: String, var name: String, var icon: String, var rules: JsonObject, var position: Int)

class ContentFolder(val id: String, var name: String, val kind: String, var sortOrder: Int) {
    /** kind → item ids */
    val items = ArrayList<Pair<String, String>>()
}

private const val FOLDER_DEPTH_LIMIT = 3

private fun Favorite.json() = obj(
    "id" to id, "kind" to kind, "original_id" to originalId, "original_chat_id" to chatId, "original_author_id" to authorId,
    "original_sent_at" to sentAt, "saved_at" to savedAt, "folder_id" to folderId, "note" to note,
    "bytes_estimate" to bytes, "is_local_only" to false,
)

private fun FavoriteFolder.json() =
    obj("id" to id, "parent_id" to parentId, "name" to name, "category" to category, "position" to position, "depth" to depth)

private fun ChatFolder.json() = obj("id" to id, "name" to name, "icon" to icon, "position" to position, "rules" to rules, "pins" to emptyList<Any>())

private fun ContentFolder.json() = obj("id" to id, "name" to name, "kind" to kind, "sort_order" to sortOrder, "item_count" to items.size)

private fun Ctx.quotaJson() = obj(
    "cloud_limit" to me.settings.cloudLimit, "cloud_used" to me.settings.favorites.sumOf { it.bytes },
    "offline_enabled" to me.settings.offlineEnabled,
)

private fun Ctx.favoriteFolder(id: String?) = me.settings.favoriteFolders.find { it.id == id } ?: throw ApiError("FOLDER_NOT_FOUND")

/** [folder] and all its subfolders. */
private fun Ctx.subtree(folder: FavoriteFolder): List<FavoriteFolder> =
    listOf(folder) + me.settings.favoriteFolders.filter { it.parentId == folder.id }.flatMap { subtree(it) }

/** The ids in [ids] that name items of [all], in that order, then the rest in their old order. */
private fun <T> reorder(all: MutableList<T>, ids: List<String>, id: (T) -> String, setPosition: (T, Int) -> Unit) {
    val sorted = ids.mapNotNull { i -> all.find { id(it) == i } } + all.filter { id(it) !in ids }
    sorted.forEachIndexed { i, item -> setPosition(item, i) }
}

private fun Ctx.chatFolder(p: JsonObject) = me.settings.chatFolders.find { it.id == p.need("folder_id") } ?: throw ApiError("FOLDER_NOT_FOUND")

private fun Ctx.contentFolder(p: JsonObject) = me.settings.contentFolders.find { it.id == p.need("folder_id") } ?: throw ApiError("FOLDER_NOT_FOUND")

/** Name and chat type of a content folder item the user can see. */
private fun Ctx.contentItem(kind: String, id: String): JsonObject? = when (kind) {
    "folder" -> me.settings.contentFolders.find { it.id == id }?.let { obj("kind" to kind, "id" to id, "name" to it.name) }
    "blog" -> blogs.blogs[id]?.let { obj("kind" to kind, "id" to id, "name" to it.name) }
    else -> state.chats[id]?.takeIf { me.id in it.members }?.let { c ->
        obj("kind" to c.type, "id" to id, "name" to (c.name ?: c.members.firstOrNull { it != me.id }?.let { state.users[it]?.displayName }))
    }
}

internal val favoritesHandlers: Map<String, Handler> = mapOf(
    "get_favorite_quota" to { ctx, _ -> ctx.quotaJson() },
    "set_favorite_quota" to { ctx, p ->
        p.long("cloud_limit")?.let { if (it <= 0) throw ApiError("INVALID_LIMIT"); ctx.me.settings.cloudLimit = it }
        p.bool("offline_enabled")?.let { ctx.me.settings.offlineEnabled = it }
        ctx.quotaJson()
    },
    "list_favorite_folders" to { ctx, _ -> obj("folders" to ctx.me.settings.favoriteFolders.sortedBy { it.position }.map { it.json() }) },
    "create_favorite_folder" to { ctx, p ->
        val name = p.need("name").trim()
        val category = p.need("category")
        val parent = p.str("parent_id")?.let { ctx.favoriteFolder(it) }
        if (parent != null && parent.category != category) throw ApiError("CATEGORY_MISMATCH")
        val depth = (parent?.depth ?: -1) + 1
        if (depth >= FOLDER_DEPTH_LIMIT) throw ApiError("DEPTH_LIMIT")
        val folders = ctx.me.settings.favoriteFolders
        val f = FavoriteFolder(newId(), parent?.id, name, category, folders.count { it.parentId == parent?.id && it.category == category }, depth)
        folders += f
        obj("folder_id" to f.id)
    },
    "update_favorite_folder" to { ctx, p ->
        ctx.favoriteFolder(p.need("folder_id")).name = p.need("new_name").trim()
        obj()
    },
    "delete_favorite_folder" to { ctx, p ->
        val gone = ctx.subtree(ctx.favoriteFolder(p.need("folder_id"))).map { it.id }.toSet()
        ctx.me.settings.favoriteFolders.removeAll { it.id in gone }
        ctx.me.settings.favorites.filter { it.folderId in gone }.forEach { it.folderId = null }
        obj()
    },
    "reorder_favorite_folders" to { ctx, p ->
        reorder(ctx.me.settings.favoriteFolders, p.strings("folder_ids"), { it.id }) { f, i -> f.position = i }
        obj()
    },
    "list_favorites" to { ctx, p ->
        val kind = p.need("kind")
        val folderId = p.str("folder_id")
        val search = p.str("search")?.lowercase()
        val items = ctx.me.settings.favorites.filter { f ->
            f.kind == kind && (folderId == null || f.folderId == folderId) &&
                (p.str("author_id") == null || f.authorId == p.str("author_id")) &&
                (p.str("date_from") == null || (f.sentAt ?: f.savedAt) >= p.str("date_from")!!) &&
                (p.str("date_to") == null || (f.sentAt ?: f.savedAt) <= p.str("date_to")!!) &&
                (search == null || listOfNotNull(f.note, ctx.state.messages[f.originalId]?.text, f.authorId?.let { ctx.state.users[it]?.displayName })
                    .any { search in it.lowercase() })
        }
        val sorted = if (p.str("sort") == "original_sent_at") items.sortedByDescending { it.sentAt ?: "" } else items.sortedByDescending { it.savedAt }
        obj("items" to sorted.map { it.json() })
    },
    "add_to_favorites" to { ctx, p ->
        val s = ctx.me.settings
        val bytes = p.long("bytes_estimate") ?: 0
        if (s.favorites.sumOf { it.bytes } + bytes > s.cloudLimit) throw ApiError("quota_exceeded")
        val chatId = p.str("original_chat_id")
        if (chatId != null && ctx.state.chats[chatId]?.members?.contains(ctx.me.id) != true) throw ApiError("FORBIDDEN")
        val folderId = p.str("folder_id")?.let { ctx.favoriteFolder(it).id }
        val f = Favorite(
            newId(), p.need("kind"), p.need("original_id"), chatId, p.str("original_author_id"), p.str("original_sent_at"),
            ctx.state.stamp(), folderId, p.str("note"), bytes,
        )
        s.favorites += f
        obj("favorite_id" to f.id)
    },
    // The message menu's save sends the text alone; it is kept among the same message favorites.
    "save_favorite" to { ctx, p ->
        val s = ctx.me.settings
        val text = p.need("text")
        if (s.favorites.sumOf { it.bytes } + text.length > s.cloudLimit) throw ApiError("quota_exceeded")
        val f = Favorite(newId(), "message", newId(), null, ctx.me.id, null, ctx.state.stamp(), null, text, text.length.toLong())
        s.favorites += f
        obj("message" to obj("id" to f.originalId, "sender_id" to ctx.me.id, "text" to text, "sent_at" to f.savedAt, "is_mine" to true))
    },
    "remove_from_favorites" to { ctx, p ->
        if (!ctx.me.settings.favorites.removeAll { it.id == p.need("favorite_id") }) throw ApiError("NOT_FOUND")
        obj()
    },
    "move_favorite" to { ctx, p ->
        val f = ctx.me.settings.favorites.find { it.id == p.need("favorite_id") } ?: throw ApiError("NOT_FOUND")
        val target = p.str("new_folder_id")?.let { ctx.favoriteFolder(it) }
        if (target != null && target.category != f.kind) throw ApiError("CATEGORY_MISMATCH")
        f.folderId = target?.id
        obj()
    },

    // Folders of the chat list.
    "get_folders" to { ctx, _ -> obj("folders" to ctx.me.settings.chatFolders.sortedBy { it.position }.map { it.json() }) },
    "create_folder" to { ctx, p ->
        val folders = ctx.me.settings.chatFolders
        val f = ChatFolder(newId(), p.str("name")?.trim()?.ifEmpty { null } ?: "Без названия", p.str("icon") ?: "Folder",
            p["rules"] as? JsonObject ?: JsonObject(emptyMap()), folders.size)
        folders += f
        obj("folder" to f.json())
    },
    "update_folder" to { ctx, p ->
        val f = ctx.chatFolder(p)
        // A JSON null name resets it; an absent one keeps it.
        when (p["name"]) {
            null -> {}
            is JsonNull -> f.name = "Без названия"
            else -> f.name = p.str("name")?.trim()?.ifEmpty { null } ?: "Без названия"
        }
        p.str("icon")?.let { f.icon = it }
        (p["rules"] as? JsonObject)?.let { f.rules = it }
        obj("folder" to f.json())
    },
    "delete_folder" to { ctx, p -> ctx.me.settings.chatFolders -= ctx.chatFolder(p); obj() },
    "reorder_folders" to { ctx, p ->
        reorder(ctx.me.settings.chatFolders, p.strings("folder_ids"), { it.id }) { f, i -> f.position = i }
        obj()
    },
    "get_user_folder_settings" to { ctx, _ -> ctx.me.settings.folderStrip },
    "set_user_folder_settings" to { ctx, p ->
        ctx.me.settings.folderStrip = obj(
            "strip_width" to (p.int("strip_width") ?: 70), "show_names" to (p.bool("show_names") ?: true),
            "swipe_between" to (p.bool("swipe_between") ?: false),
        )
        obj()
    },

    // Content folders: chats, channels and nested folders, with a feed of their latest messages.
    "folder_list" to { ctx, _ -> obj("folders" to ctx.me.settings.contentFolders.sortedBy { it.sortOrder }.map { it.json() }) },
    "folder_create" to { ctx, p ->
        val folders = ctx.me.settings.contentFolders
        val f = ContentFolder(newId(), p.need("name").trim(), p.str("kind") ?: "mixed", folders.size)
        folders += f
        obj("folder" to f.json(), "id" to f.id)
    },
    "folder_rename" to { ctx, p -> ctx.contentFolder(p).name = p.need("name").trim(); obj() },
    "folder_delete" to { ctx, p ->
        val f = ctx.contentFolder(p)
        ctx.me.settings.contentFolders -= f
        ctx.me.settings.contentFolders.forEach { it.items.remove("folder" to f.id) }
        obj()
    },
    "folder_add_item" to { ctx, p ->
        val f = ctx.contentFolder(p)
        val item = p.need("item_kind") to p.need("item_id")
        ctx.contentItem(item.first, item.second) ?: throw ApiError("ITEM_NOT_FOUND")
        if (item !in f.items) f.items += item
        obj()
    },
    "folder_remove_item" to { ctx, p ->
        ctx.contentFolder(p).items -= (p.need("item_kind") to p.need("item_id"))
        obj()
    },
    "folder_items" to { ctx, p ->
        val f = ctx.contentFolder(p)
        obj("items" to f.items.take(p.int("limit") ?: 50).mapNotNull { (kind, id) -> ctx.contentItem(kind, id) })
    },
    "folder_unified_feed_single" to { ctx, p ->
        val f = ctx.contentFolder(p)
        val chats = f.items.mapNotNull { (_, id) -> ctx.state.chats[id]?.takeIf { ctx.me.id in it.members } }
        val messages = chats.flatMap { c -> c.messages.map { m ->
            val name = ctx.contentItem(c.type, c.id)?.str("name")
            obj("kind" to "message", "sort_at" to m.sentAt, "payload" to obj(
                "chat_id" to c.id, "chat_name" to name, "chat_type" to c.type, "source_name" to name,
                "message_id" to m.id, "text" to m.text, "sender_name" to ctx.state.users[m.senderId]?.displayName,
            ))
        } }
        // Published posts of the blogs in the folder, by their titles.
        val posts = ctx.published().filter { ("blog" to it.blog.id) in f.items }.map { post ->
            obj("kind" to "post", "sort_at" to post.publishedAt, "payload" to obj(
                "source_name" to post.blog.name, "post_id" to post.id, "title" to post.fields["title"],
            ))
        }
        obj("items" to (messages + posts).sortedByDescending { it.str("sort_at") }.take(p.int("limit") ?: 20))
    },
)
