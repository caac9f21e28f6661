// Stands in for the app's server for local runs and tests (not the real server): chat
// administration — roles and permissions, bans, mutes and kicks, the admin log, chat settings,
// topics, invite links, join requests, paired chats and broadcast subscriptions with the posts they carry, with their events.
package ru.calneria.stub

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Administration data of one chat. */
class AdminData {
    val roles = ArrayList<Role>()
    val settings = LinkedHashMap<String, JsonElement>(DEFAULT_SETTINGS)
    val log = ArrayList<LogEntry>()
    val bans = LinkedHashMap<String, Sanction>()
    val mutes = LinkedHashMap<String, Sanction>()
    val topics = ArrayList<Topic>()
    val links = ArrayList<InviteLink>()
    val requests = ArrayList<JoinRequest>()
    /** Paired chats of this main chat. */
    val paired = ArrayList<Paired>()
    var presetRoleIds: List<String> = emptyList()
    var presetAt: String? = null
    /** Subscriptions whose destination is this chat. */
    val subscriptions = ArrayList<Subscription>()
}

class Role(val id: String, var name: String, var color: String, var badgeEmoji: String?, var title: String?, val builtin: Boolean, var sortOrder: Int) {
    val permissions = LinkedHashSet<String>()
    /** Users assigned this role (built-in roles are implied). */
    val members = LinkedHashSet<String>()
}

class LogEntry(
    val id: String, val category: String, val action: String, val actorId: String, val targetId: String?,
    val topicId: String?, val payload: JsonObject, val createdAt: String, val undo: (Ctx.() -> Unit)?,
) {
    var reverted = false
}

class Sanction(val userId: String, val at: String, val until: String?, val byUserId: String, val reason: String?)

class Topic(
    val id: String, val chatId: String, var name: String, var description: String?, var emoji: String?, var color: String?,
    val isBroadcast: Boolean, val createdAt: String, val isSystem: Boolean = false,
) {
    var state = "active"
    var pinOrder: Int? = null
    var unhidable = false
    var archivedAt: String? = null
    /** user id → hidden_at */
    val hiddenBy = LinkedHashMap<String, String>()
}

class InviteLink(
    val id: String, val chatId: String, val token: String, val vanity: String?, val maxUses: Int?, val expiresAt: String?,
    val requiresApproval: Boolean, val createdBy: String, val createdAt: String, val boundUserId: String? = null,
) {
    var revokedAt: String? = null
    /** user id → used_at */
    val uses = LinkedHashMap<String, String>()
}

class JoinRequest(val id: String, val chatId: String, val userId: String, val message: String?, val createdAt: String) {
    var status = "pending"
    var decidedAt: String? = null
    var restoreLinkSentAt: String? = null
}

class Paired(val mainChatId: String, val chat: Chat, val isPrivate: Boolean, val createdAt: String) {
    var frozenAt: String? = null
    val visibilityRoles = LinkedHashSet<String>()
}

class Subscription(
    val id: String, val srcChatId: String, val srcTopicId: String, val dstChatId: String, val dstTopicId: String,
    val byUserId: String, val at: String,
) {
    var unsubscribedAt: String? = null
}

private val DEFAULT_SETTINGS: Map<String, JsonElement> = mapOf(
    "description" to JsonPrimitive(""), "privacy_mode" to JsonPrimitive("private"),
    "history_visibility" to JsonPrimitive("all"), "slow_mode_seconds" to JsonPrimitive(0),
    "edit_window_seconds" to JsonPrimitive(0), "caps_to_lower" to JsonPrimitive(false),
    "allow_per_chat_nickname" to JsonPrimitive(false), "links_filter" to JsonPrimitive("off"),
    "links_filter_domains" to JsonPrimitive(""), "flood_protection_enabled" to JsonPrimitive(false),
    "flood_protection_count" to JsonPrimitive(5), "flood_protection_window_seconds" to JsonPrimitive(10),
    "flood_protection_mute_hours" to JsonPrimitive(1), "newbie_restriction_minutes" to JsonPrimitive(0),
)

private val SETTING_CHOICES = mapOf(
    "privacy_mode" to setOf("public", "public_moderated", "by_link", "private"),
    "history_visibility" to setOf("all", "since_join"),
    "links_filter" to setOf("off", "whitelist", "blacklist"),
)

/** action key → (group, label, default for the base role) */
private val CATALOG = listOf(
    Triple("send_messages", "member", "Писать сообщения") to true,
    Triple("create_topics", "topic_member", "Создавать темы") to false,
    Triple("close_topics", "admin", "Закрывать темы") to false,
    Triple("archive_topics", "admin", "Архивировать темы") to false,
    Triple("delete_topics", "admin", "Удалять темы") to false,
    Triple("pin_topics", "admin", "Закреплять темы") to false,
    Triple("mark_topic_unhidable", "admin", "Делать темы несокрываемыми") to false,
    Triple("subscribe_external_broadcast", "admin", "Подписывать темы на трансляции") to false,
    Triple("manage_roles", "admin", "Управлять ролями") to false,
    Triple("change_chat_settings", "admin", "Менять настройки чата") to false,
    Triple("see_admin_log", "admin", "Видеть журнал действий") to false,
    Triple("create_invite_link", "admin", "Создавать ссылки-приглашения") to false,
    Triple("approve_join_requests", "admin", "Одобрять заявки на вступление") to false,
    Triple("ban_members", "admin", "Банить и исключать участников") to false,
    Triple("mute_members", "admin", "Заглушать участников") to false,
    Triple("manage_paired_chats", "admin", "Управлять парными чатами") to false,
    Triple("transfer_ownership", "admin", "Передать владение") to false,
)
private val ALL_KEYS = CATALOG.map { it.first.first }.toSet()
private val REVERSIBLE = setOf("user_banned", "user_muted", "user_kicked", "role_deleted", "topic_archived", "topic_deleted")

internal val chatAdminHandlers: Map<String, Handler> = mapOf(
    // ── Roles and permissions ───────────────────────────────────────────────
    "permissions_catalog_list" to { _, _ ->
        obj("entries" to CATALOG.mapIndexed { i, (e, def) ->
            obj("action_key" to e.first, "group_kind" to e.second, "ru_label" to e.third, "default_for_base" to def, "display_order" to i)
        })
    },
    "chat_roles_list" to { ctx, p -> val chat = ctx.chat(p); obj("roles" to ctx.roles(chat).map { ctx.roleJson(chat, it) }) },
    "chat_role_get" to { ctx, p ->
        val (chat, role) = ctx.role(p.need("role_id"))
        obj("role" to ctx.roleJson(chat, role), "permission_keys" to role.permissions.toList())
    },
    "chat_role_create" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "manage_roles")
        val name = p.need("name").trim()
        if (name in setOf("owner", "member")) throw ApiError("BUILTIN_NAME_RESERVED")
        val roles = ctx.roles(chat)
        if (roles.count { !it.builtin } >= 20) throw ApiError("ROLE_LIMIT_REACHED")
        val role = Role(newId(), name, p.str("color") ?: "#3498db", p.str("badge_emoji"), p.str("title"), false,
            (roles.filter { !it.builtin }.maxOfOrNull { it.sortOrder } ?: 0) + 1)
        roles += role
        ctx.roleEvent(chat, "role_created", role)
        ctx.log(chat, "roles", "role_created", payload = obj("role_name" to role.name))
        obj("role" to ctx.roleJson(chat, role))
    },
    "chat_role_update" to { ctx, p ->
        val (chat, role) = ctx.role(p.need("role_id"))
        ctx.requireRight(chat, "manage_roles")
        val fields = listOf("name", "color", "badge_emoji", "title").filter { p[it] != null }
        if (role.builtin && fields.isNotEmpty()) throw ApiError("BUILTIN_ROLE_LOCK")
        p.str("name")?.let { role.name = it.trim().ifEmpty { throw ApiError("MISSING_NAME") } }
        p.str("color")?.let { role.color = it }
        if (p["badge_emoji"] != null) role.badgeEmoji = p.str("badge_emoji")
        if (p["title"] != null) role.title = p.str("title")
        p.int("sort_order")?.let { order ->
            if (role.builtin) throw ApiError("BUILTIN_ROLE_LOCK")
            role.sortOrder = order
            // The role takes the place; the ones at or after it move down by one.
            ctx.roles(chat).filter { !it.builtin && it !== role && it.sortOrder >= order }.forEach { it.sortOrder++ }
        }
        ctx.roleEvent(chat, "role_updated", role)
        ctx.log(chat, "roles", if (fields.isEmpty()) "role_reordered" else "role_updated", payload = obj("role_name" to role.name))
        obj()
    },
    "chat_role_set_permissions" to { ctx, p ->
        val (chat, role) = ctx.role(p.need("role_id"))
        ctx.requireRight(chat, "manage_roles")
        val keys = p.strings("permission_keys")
        if (role.builtin && role.name == "owner") throw ApiError("BUILTIN_ROLE_LOCK")
        if ("transfer_ownership" in keys) throw ApiError("PERMISSION_NOT_GRANTABLE")
        keys.firstOrNull { it !in ALL_KEYS }?.let { throw ApiError("UNKNOWN_PERMISSION") }
        role.permissions.clear(); role.permissions += keys
        ctx.roleEvent(chat, "role_updated", role)
        ctx.log(chat, "roles", "role_permissions_changed", payload = obj("role_name" to role.name))
        obj()
    },
    "chat_role_delete" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "manage_roles")
        val role = ctx.roles(chat).find { it.id == p.str("role_id") } ?: throw ApiError("ROLE_NOT_FOUND")
        if (role.builtin) throw ApiError("BUILTIN_ROLE_LOCK")
        val roles = ctx.roles(chat)
        roles -= role
        ctx.roleEvent(chat, "role_deleted", role)
        ctx.log(chat, "roles", "role_deleted", payload = obj("role_name" to role.name)) {
            roles += role
            roleEvent(chat, "role_created", role)
        }
        obj()
    },
    "chat_role_assign" to { ctx, p -> ctx.assign(p, add = true) },
    "chat_role_unassign" to { ctx, p -> ctx.assign(p, add = false) },
    "chat_user_roles_list" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("role_ids" to ctx.rolesOf(chat, p.need("user_id")).map { it.id })
    },
    "chat_participant_permissions" to { ctx, p ->
        val chat = ctx.chat(p)
        val userId = p.need("user_id")
        obj("permissions" to ctx.perms(chat, userId).toList(),
            "roles" to ctx.rolesOf(chat, userId).map { obj("role_id" to it.id, "name" to it.name) })
    },

    // ── Bans, mutes, kicks ──────────────────────────────────────────────────
    "ban_user_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "ban_members")
        val target = ctx.sanctionTarget(chat, p)
        if (target.id in chat.admin.bans) throw ApiError("USER_BANNED")
        val wasMember = chat.members.remove(target.id)
        chat.admin.bans[target.id] = Sanction(target.id, ctx.state.stamp(), p.str("banned_until"), ctx.me.id, p.str("reason")?.ifBlank { null })
        ctx.adminEvent(chat, "user_banned", target.id)
        if (wasMember) ctx.emit(listOf(target.id), "removed_from_chat", obj("chat_id" to chat.id, "reason" to "banned"))
        ctx.log(chat, "sanctions", "user_banned", target.id, obj("reason" to p.str("reason"))) {
            chat.admin.bans -= target.id
            if (wasMember) chat.members += target.id
            adminEvent(chat, "user_unbanned", target.id)
        }
        obj()
    },
    "unban_user_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "ban_members")
        val targetId = p.need("target_user_id")
        chat.admin.bans.remove(targetId) ?: throw ApiError("NOT_BANNED")
        ctx.adminEvent(chat, "user_unbanned", targetId)
        ctx.log(chat, "sanctions", "user_unbanned", targetId)
        obj()
    },
    "mute_user_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "mute_members")
        val target = ctx.sanctionTarget(chat, p)
        if (target.id !in chat.members) throw ApiError("NOT_MEMBER")
        val seconds = p.long("duration_seconds") ?: 0
        val until = if (seconds > 0) iso(Instant.now().plusSeconds(seconds)) else null
        chat.admin.mutes[target.id] = Sanction(target.id, ctx.state.stamp(), until, ctx.me.id, p.str("reason"))
        ctx.adminEvent(chat, "user_muted", target.id)
        ctx.log(chat, "sanctions", "user_muted", target.id, obj("until" to until)) {
            chat.admin.mutes -= target.id
            adminEvent(chat, "user_unmuted", target.id)
        }
        obj()
    },
    "unmute_user_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "mute_members")
        val targetId = p.need("target_user_id")
        chat.admin.mutes.remove(targetId) ?: throw ApiError("NOT_MUTED")
        ctx.adminEvent(chat, "user_unmuted", targetId)
        ctx.log(chat, "sanctions", "user_unmuted", targetId)
        obj()
    },
    "kick_user_in_chat" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "ban_members")
        val target = ctx.sanctionTarget(chat, p)
        if (!chat.members.remove(target.id)) throw ApiError("NOT_MEMBER")
        ctx.adminEvent(chat, "user_kicked", target.id)
        ctx.emit(listOf(target.id), "removed_from_chat", obj("chat_id" to chat.id, "reason" to "kicked"))
        ctx.log(chat, "members", "user_kicked", target.id) {
            chat.members += target.id
            emit(listOf(target.id), "added_to_chat", obj("chat_id" to chat.id))
        }
        obj()
    },
    "list_chat_bans" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "ban_members")
        obj("bans" to chat.admin.bans.values.map {
            obj("user_id" to it.userId, "display_name" to ctx.state.users[it.userId]?.displayName, "banned_at" to it.at,
                "banned_until" to it.until, "banned_by_user_id" to it.byUserId, "reason" to it.reason)
        })
    },
    "list_chat_mutes" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "mute_members")
        val now = iso(Instant.now())
        chat.admin.mutes.values.removeIf { it.until != null && it.until < now }
        obj("mutes" to chat.admin.mutes.values.map {
            obj("user_id" to it.userId, "display_name" to ctx.state.users[it.userId]?.displayName, "muted_at" to it.at,
                "expires_at" to it.until, "muted_by_user_id" to it.byUserId, "reason" to it.reason)
        })
    },

    // ── Admin log ───────────────────────────────────────────────────────────
    "chat_admin_log_list" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "see_admin_log")
        var found = ctx.logQuery(chat, p).filter { e -> p.str("category")?.let { it == e.category } ?: true }
        p.str("before_id")?.let { before ->
            val i = found.indexOfFirst { it.id == before }
            found = if (i < 0) emptyList() else found.drop(i + 1)
        }
        val limit = p.int("limit") ?: 200
        obj("entries" to found.take(limit).map { ctx.logJson(it) },
            "next_cursor" to if (found.size > limit) found[limit - 1].id else null)
    },
    "chat_admin_log_category_counts" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "see_admin_log")
        obj("counts" to ctx.logQuery(chat, p).groupingBy { it.category }.eachCount())
    },
    "chat_admin_log_revert" to { ctx, p ->
        val entryId = p.need("entry_id")
        val chat = ctx.state.chats.values.find { c -> c.admin.log.any { it.id == entryId } } ?: throw ApiError("ENTRY_NOT_FOUND")
        if (ctx.me.id !in chat.members) throw ApiError("NOT_PARTICIPANT")
        ctx.requireRight(chat, "see_admin_log")
        val entry = chat.admin.log.first { it.id == entryId }
        if (entry.action !in REVERSIBLE || entry.undo == null || entry.reverted) throw ApiError("ACTION_IRREVERSIBLE")
        if (Duration.between(Instant.parse(entry.createdAt), Instant.now()).toMinutes() >= 30) throw ApiError("REVERT_WINDOW_EXPIRED")
        entry.undo.invoke(ctx)
        entry.reverted = true
        ctx.log(chat, entry.category, "action_reverted", entry.targetId, obj("entry_id" to entry.id))
        obj()
    },

    // ── Chat settings ───────────────────────────────────────────────────────
    // A public chat's info is open to those who found it and may join.
    "get_chat_info" to { ctx, p -> ctx.chatInfo(ctx.state.chats[p.need("chat_id")]?.takeIf { ctx.isPublic(it) } ?: ctx.chat(p)) },
    "get_chat_info_extended" to { ctx, p -> ctx.chatInfo(ctx.chat(p)) },
    "update_chat_settings" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "change_chat_settings")
        val fields = p.filterKeys { it != "chat_id" && it != "token" }
        if (fields.isEmpty()) throw ApiError("NO_FIELDS")
        fields.forEach { (k, v) -> ctx.checkSetting(k, v) }
        ctx.changeSettings(chat, fields)
        obj()
    },
    "update_chat_name" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "change_chat_settings")
        if (chat.type == "direct") throw ApiError("NOT_GROUP")
        val name = p.need("name").trim()
        if (name.length > 128) throw ApiError("NAME_TOO_LONG")
        chat.name = name
        ctx.changeSettings(chat, mapOf("name" to JsonPrimitive(name)))
        obj()
    },
    "set_chat_setting_allow_per_chat_nickname" to { ctx, p ->
        val chat = ctx.chat(p)
        if (chat.ownerId != ctx.me.id) throw ApiError("PERMISSION_DENIED")
        ctx.changeSettings(chat, mapOf("allow_per_chat_nickname" to JsonPrimitive(p.bool("allow_per_chat_nickname") ?: false)))
        obj()
    },
    "get_chat_members_with_nickname" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("members" to chat.members.mapNotNull { ctx.state.users[it] }.map { obj("user_id" to it.id, "display_name" to it.displayName) })
    },

    // ── Topics ──────────────────────────────────────────────────────────────
    "chat_topics_list" to { ctx, p ->
        val chat = ctx.chat(p)
        val states = setOf("active", "closed") + (if (p.bool("include_archived") == true) setOf("archived") else emptySet()) +
            (if (p.bool("include_deleted") == true) setOf("deleted") else emptySet())
        // The topics the asking user hid are left out; they are in the user's hidden list.
        obj("topics" to ctx.topics(chat).filter { it.state in states && ctx.me.id !in it.hiddenBy }.map { ctx.topicJson(it) })
    },
    "chat_topic_get" to { ctx, p -> obj("topic" to ctx.topicJson(ctx.topic(p).second)) },
    "chat_topic_create" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "create_topics")
        val name = p.need("name").trim()
        if (chat.admin.topics.any { it.name.equals(name, true) && it.state != "deleted" }) throw ApiError("TOPIC_NAME_TAKEN")
        val topic = Topic(newId(), chat.id, name, p.str("description"), p.str("emoji"), p.str("color"), p.bool("is_broadcast") == true, ctx.state.stamp())
        chat.admin.topics += topic
        ctx.topicEvent(chat, "topic_created", topic)
        ctx.log(chat, "topics", "topic_created", payload = obj("topic_name" to topic.name), topicId = topic.id)
        obj("topic_id" to topic.id, "topic" to ctx.topicJson(topic))
    },
    "chat_topic_update" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        ctx.requireRight(chat, "create_topics")
        p.str("name")?.let { topic.name = it.trim().ifEmpty { throw ApiError("MISSING_NAME") } }
        if (p["description"] != null) topic.description = p.str("description")
        if (p["emoji"] != null) topic.emoji = p.str("emoji")
        if (p["color"] != null) topic.color = p.str("color")
        ctx.topicEvent(chat, "topic_updated", topic)
        obj()
    },
    "chat_topic_close" to { ctx, p -> ctx.topicState(p, "close_topics", from = setOf("active"), to = "closed", action = null) },
    "chat_topic_reopen" to { ctx, p ->
        // A deleted topic comes back through reopen too, which needs the delete right.
        val deleted = ctx.topic(p).second.state == "deleted"
        ctx.topicState(p, if (deleted) "delete_topics" else "close_topics", from = setOf("closed", "deleted"), to = "active",
            action = if (deleted) "topic_restored" else null)
    },
    "chat_topic_archive" to { ctx, p -> ctx.topicState(p, "archive_topics", from = setOf("active", "closed"), to = "archived", action = "topic_archived") },
    "chat_topic_unarchive" to { ctx, p -> ctx.topicState(p, "archive_topics", from = setOf("archived"), to = "active", action = null) },
    "chat_topic_delete" to { ctx, p -> ctx.topicState(p, "delete_topics", from = setOf("active", "closed", "archived"), to = "deleted", action = "topic_deleted") },
    "chat_topic_pin" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        ctx.requireRight(chat, "pin_topics")
        if (topic.state != "active" && topic.state != "closed") throw ApiError("TOPIC_NOT_ACTIVE")
        topic.pinOrder = p.int("pin_order") ?: ((chat.admin.topics.mapNotNull { it.pinOrder }.maxOrNull() ?: 0) + 1)
        ctx.topicEvent(chat, "topic_pinned", topic, obj("pin_order" to topic.pinOrder))
        ctx.log(chat, "topics", "topic_pinned", payload = obj("topic_name" to topic.name), topicId = topic.id)
        obj()
    },
    "chat_topic_unpin" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        ctx.requireRight(chat, "pin_topics")
        topic.pinOrder ?: throw ApiError("TOPIC_NOT_PINNED")
        topic.pinOrder = null
        ctx.topicEvent(chat, "topic_unpinned", topic)
        ctx.log(chat, "topics", "topic_unpinned", payload = obj("topic_name" to topic.name), topicId = topic.id)
        obj()
    },
    "chat_topic_reorder_pinned" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "pin_topics")
        val ids = p.strings("ordered_ids")
        val pinned = chat.admin.topics.filter { it.pinOrder != null }
        if (ids.toSet() != pinned.map { it.id }.toSet() || ids.size != pinned.size) throw ApiError("INVALID_ORDER")
        ids.forEachIndexed { i, id -> pinned.first { it.id == id }.pinOrder = i + 1 }
        ctx.emit(chat.members, "topic_pin_reordered", obj("chat_id" to chat.id, "ordered_ids" to ids))
        obj()
    },
    "chat_topic_set_unhidable" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        ctx.requireRight(chat, "mark_topic_unhidable")
        val on = p.bool("unhidable") ?: throw ApiError("MISSING_UNHIDABLE")
        if (on && !topic.unhidable && chat.admin.topics.count { it.unhidable } >= 5) throw ApiError("UNHIDABLE_LIMIT")
        topic.unhidable = on
        if (on) topic.hiddenBy.clear()
        ctx.topicEvent(chat, "topic_unhidable_flag_changed", topic, obj("unhidable" to on))
        obj()
    },
    "chat_topic_hide" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        if (topic.unhidable) throw ApiError("TOPIC_UNHIDABLE")
        topic.hiddenBy[ctx.me.id] = ctx.state.stamp()
        ctx.emit(listOf(ctx.me.id), "topic_hidden_for_user", obj("chat_id" to chat.id, "topic_id" to topic.id, "hidden" to true))
        obj()
    },
    "chat_topic_unhide" to { ctx, p ->
        val (chat, topic) = ctx.topic(p)
        topic.hiddenBy.remove(ctx.me.id) ?: throw ApiError("TOPIC_NOT_HIDDEN")
        ctx.emit(listOf(ctx.me.id), "topic_hidden_for_user", obj("chat_id" to chat.id, "topic_id" to topic.id, "hidden" to false))
        obj()
    },
    "chat_user_hidden_topics_list" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("topics" to chat.admin.topics.filter { ctx.me.id in it.hiddenBy }.map {
            obj("topic_id" to it.id, "name" to it.name, "emoji" to it.emoji, "hidden_at" to it.hiddenBy[ctx.me.id], "mention_count_since_hide" to 0)
        })
    },

    // ── Invite links ────────────────────────────────────────────────────────
    "invite_link_create" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "create_invite_link")
        val vanity = p.str("vanity_name")?.trim()?.removePrefix("@")?.ifEmpty { null }
        if (vanity != null) {
            if (chat.admin.settings["privacy_mode"]?.let { (it as JsonPrimitive).content } != "public") throw ApiError("VANITY_NOT_ALLOWED")
            if (!Regex("[A-Za-z0-9_-]{3,32}").matches(vanity)) throw ApiError("VANITY_INVALID")
            if (ctx.state.chats.values.any { c -> c.admin.links.any { it.vanity.equals(vanity, true) && it.revokedAt == null } }) throw ApiError("VANITY_TAKEN")
        }
        val maxUses = p.int("max_uses")
        if (maxUses != null && maxUses < 1) throw ApiError("INVALID_MAX_USES")
        val expiresAt = p.str("expires_at")?.let { runCatching { iso(Instant.parse(it)) }.getOrNull() ?: throw ApiError("INVALID_EXPIRES_AT") }
        val link = InviteLink(newId(), chat.id, hexToken().take(16), vanity, maxUses, expiresAt, p.bool("requires_approval") == true, ctx.me.id, ctx.state.stamp())
        chat.admin.links += link
        ctx.emit(chat.members, "invite_link_created", obj("chat_id" to chat.id, "link_id" to link.id, "token" to link.token, "created_by" to ctx.me.id))
        obj("link" to ctx.linkJson(link))
    },
    "invite_link_create_personal" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "create_invite_link")
        obj("link" to ctx.linkJson(ctx.personalLink(chat, ctx.state.user(p.need("bound_user_id")).id, p.long("ttl_days"))))
    },
    "invite_link_list" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "create_invite_link")
        obj("links" to chat.admin.links.asReversed().map { ctx.linkJson(it) })
    },
    "invite_link_revoke" to { ctx, p ->
        val (chat, link) = ctx.link(p.need("link_id"))
        ctx.requireRight(chat, "create_invite_link")
        if (link.revokedAt != null) throw ApiError("INVITE_REVOKED")
        link.revokedAt = ctx.state.stamp()
        ctx.emit(chat.members, "invite_link_revoked", obj("chat_id" to chat.id, "link_id" to link.id, "revoked_by" to ctx.me.id))
        obj()
    },
    "invite_link_uses" to { ctx, p ->
        val (chat, link) = ctx.link(p.need("link_id"))
        ctx.requireRight(chat, "create_invite_link")
        obj("uses" to link.uses.map { (userId, at) ->
            val request = chat.admin.requests.lastOrNull { it.userId == userId && it.createdAt >= at }
            obj("user_id" to userId, "used_at" to at, "nickname" to ctx.state.users[userId]?.displayName,
                "status" to if (link.requiresApproval && link.boundUserId == null) request?.status?.replace("auto_rejected", "rejected") else "approved")
        })
    },
    "invite_link_get_by_token" to { ctx, p ->
        val (chat, link) = ctx.usableLink(p.need("link_token"))
        obj("preview" to obj("chat_id" to chat.id, "name" to chat.name, "privacy_mode" to ctx.setting(chat, "privacy_mode"),
            "member_count" to chat.members.size, "requires_approval" to link.requiresApproval))
    },
    "invite_link_join" to { ctx, p ->
        val (chat, link) = ctx.usableLink(p.need("link_token"))
        if (link.boundUserId != null && link.boundUserId != ctx.me.id) throw ApiError("INVITE_INVALID")
        if (ctx.me.id in chat.members) throw ApiError("ALREADY_MEMBER")
        if (ctx.me.id in chat.admin.bans && link.boundUserId == null) throw ApiError("USER_BANNED")
        link.uses[ctx.me.id] = ctx.state.stamp()
        ctx.emit(chat.members, "invite_link_used", obj("chat_id" to chat.id, "link_id" to link.id, "user_id" to ctx.me.id))
        if (link.requiresApproval && link.boundUserId == null) {
            obj("status" to "pending", "chat_id" to chat.id, "request_id" to ctx.submitRequest(chat, null).id)
        } else {
            if (link.boundUserId != null) chat.admin.bans -= ctx.me.id
            ctx.addMember(chat, ctx.me.id)
            obj("status" to "joined", "chat_id" to chat.id)
        }
    },

    // ── Join requests ───────────────────────────────────────────────────────
    "join_request_submit" to { ctx, p ->
        val chat = ctx.state.chats[p.need("chat_id")] ?: throw ApiError("CHAT_NOT_FOUND")
        if (ctx.setting(chat, "privacy_mode") !in setOf("public_moderated", "by_link")) throw ApiError("PRIVACY_MODE_INVALID")
        val message = p.str("message")?.trim()?.ifEmpty { null }
        if ((message?.length ?: 0) > 200) throw ApiError("MESSAGE_TOO_LONG")
        obj("request" to ctx.requestJson(ctx.submitRequest(chat, message)))
    },
    "join_request_list" to { ctx, p ->
        val chat = ctx.chat(p)
        ctx.requireRight(chat, "approve_join_requests")
        val status = p.str("status")
        obj("requests" to chat.admin.requests.filter { status == null || it.status == status }.map { ctx.requestJson(it) })
    },
    "join_request_approve" to { ctx, p -> ctx.decide(p.need("request_id"), approve = true); obj() },
    "join_request_reject" to { ctx, p -> ctx.decide(p.need("request_id"), approve = false); obj() },
    "join_request_approve_bulk" to { ctx, p -> ctx.decideBulk(p.strings("request_ids"), approve = true) },
    "join_request_reject_bulk" to { ctx, p -> ctx.decideBulk(p.strings("request_ids"), approve = false) },
    "join_request_send_restore_link" to { ctx, p ->
        val (chat, request) = ctx.request(p.need("request_id"))
        ctx.requireRight(chat, "approve_join_requests")
        if (request.status != "rejected" && request.status != "auto_rejected") throw ApiError("REQUEST_NOT_REJECTED")
        if (request.restoreLinkSentAt != null) throw ApiError("ALREADY_SENT")
        val link = ctx.personalLink(chat, request.userId, 7)
        request.restoreLinkSentAt = link.createdAt
        // The link goes to the applicant in a direct chat with the sender.
        ctx.post(ctx.createChat("direct", request.userId, null, emptyList()), "Персональная ссылка в «${chat.name}»: ${link.token}")
        obj("link" to ctx.linkJson(link))
    },

    // ── Paired chats ────────────────────────────────────────────────────────
    "paired_attach" to { ctx, p ->
        val main = ctx.mainChat(p)
        ctx.requireRight(main, "manage_paired_chats")
        val name = p.need("name").trim()
        if (name.length > 128) throw ApiError("NAME_TOO_LONG")
        if (main.admin.paired.count { it.frozenAt == null } >= 5) throw ApiError("PAIRED_LIMIT_REACHED")
        val isPrivate = p.bool("is_private") == true
        val chat = Chat(newId(), "group", name, main.ownerId)
        val paired = Paired(main.id, chat, isPrivate, ctx.state.stamp())
        if (isPrivate) paired.visibilityRoles += main.admin.presetRoleIds
        ctx.state.chats[chat.id] = chat
        main.admin.paired += paired
        ctx.syncPairedMembers(main, paired)
        ctx.emit(main.members, "paired_attached", obj("main_chat_id" to main.id, "paired_chat_id" to chat.id, "name" to name,
            "is_private" to isPrivate, "attached_by" to ctx.me.id))
        obj("paired" to ctx.pairedJson(paired))
    },
    "paired_list" to { ctx, p -> obj("paired" to ctx.mainChat(p).admin.paired.map { ctx.pairedJson(it) }) },
    "paired_freeze" to { ctx, p -> ctx.freeze(p, frozen = true) },
    "paired_unfreeze" to { ctx, p -> ctx.freeze(p, frozen = false) },
    "paired_delete" to { ctx, p ->
        val (main, paired) = ctx.paired(p)
        ctx.requireRight(main, "manage_paired_chats")
        if (p.str("password") != ctx.me.password) throw ApiError("WRONG_PASSWORD")
        main.admin.paired -= paired
        ctx.state.chats -= paired.chat.id
        ctx.emit(main.members, "paired_deleted", obj("paired_chat_id" to paired.chat.id, "deleted_by" to ctx.me.id))
        ctx.emit(paired.chat.members, "chat_deleted", obj("chat_id" to paired.chat.id))
        obj()
    },
    "paired_get_visibility_roles" to { ctx, p -> obj("role_ids" to ctx.paired(p).second.visibilityRoles.toList()) },
    "paired_set_visibility_roles" to { ctx, p ->
        val (main, paired) = ctx.paired(p)
        ctx.requireRight(main, "manage_paired_chats")
        if (!paired.isPrivate) throw ApiError("PAIRED_NOT_PRIVATE")
        val ids = p.strings("role_ids")
        if (ids.any { id -> ctx.roles(main).none { it.id == id } }) throw ApiError("ROLE_NOT_FOUND")
        paired.visibilityRoles.clear(); paired.visibilityRoles += ids
        ctx.syncPairedMembers(main, paired)
        ctx.emit(main.members, "paired_visibility_changed", obj("paired_chat_id" to paired.chat.id, "role_ids" to ids))
        obj()
    },
    "private_paired_preset_get" to { ctx, p ->
        val main = ctx.mainChat(p)
        obj("preset" to obj("main_chat_id" to main.id, "default_role_ids" to main.admin.presetRoleIds,
            "chat_id_for_roles" to main.id, "configured_at" to main.admin.presetAt))
    },
    "private_paired_preset_set" to { ctx, p ->
        val main = ctx.mainChat(p)
        ctx.requireRight(main, "manage_paired_chats")
        val ids = p.strings("role_ids")
        if (ids.any { id -> ctx.roles(main).none { it.id == id } }) throw ApiError("ROLE_NOT_FOUND")
        main.admin.presetRoleIds = ids
        main.admin.presetAt = ctx.state.stamp()
        obj()
    },

    // ── Broadcast subscriptions ─────────────────────────────────────────────
    "broadcast_subscribe" to { ctx, p ->
        val dst = ctx.state.chats[p.need("destination_chat_id")]?.takeIf { ctx.me.id in it.members } ?: throw ApiError("CHAT_NOT_FOUND")
        ctx.requireRight(dst, "subscribe_external_broadcast")
        val src = ctx.state.chats[p.need("source_chat_id")] ?: throw ApiError("CHAT_NOT_FOUND")
        val srcTopic = src.admin.topics.find { it.id == p.need("source_topic_id") } ?: throw ApiError("TOPIC_NOT_FOUND")
        val dstTopic = dst.admin.topics.find { it.id == p.need("destination_topic_id") } ?: throw ApiError("DESTINATION_TOPIC_NOT_FOUND")
        if (srcTopic === dstTopic) throw ApiError("SELF_SUBSCRIPTION")
        if (!srcTopic.isBroadcast) throw ApiError("NOT_A_BROADCAST_TOPIC")
        if (srcTopic.state != "active") throw ApiError("BROADCAST_TOPIC_NOT_ACTIVE")
        if (dst.admin.subscriptions.any { it.srcTopicId == srcTopic.id && it.dstTopicId == dstTopic.id && it.unsubscribedAt == null }) {
            throw ApiError("ALREADY_SUBSCRIBED")
        }
        val sub = Subscription(newId(), src.id, srcTopic.id, dst.id, dstTopic.id, ctx.me.id, ctx.state.stamp())
        dst.admin.subscriptions += sub
        ctx.emit(dst.members + src.members, "broadcast_subscribed", obj("subscription_id" to sub.id, "source_chat_id" to src.id,
            "source_topic_id" to srcTopic.id, "destination_chat_id" to dst.id, "destination_topic_id" to dstTopic.id))
        obj("subscription" to ctx.subscriptionJson(sub))
    },
    "broadcast_unsubscribe" to { ctx, p -> ctx.unsubscribe(p, force = false) },
    "broadcast_force_unsubscribe" to { ctx, p -> ctx.unsubscribe(p, force = true) },
    "broadcast_list_subscriptions_outgoing" to { ctx, p ->
        obj("subscriptions" to ctx.chat(p).admin.subscriptions.filter { it.unsubscribedAt == null }.map { ctx.subscriptionJson(it) })
    },
    "broadcast_list_subscriptions_incoming" to { ctx, p ->
        val chat = ctx.chat(p)
        obj("subscriptions" to ctx.state.chats.values.flatMap { it.admin.subscriptions }
            .filter { it.srcChatId == chat.id && it.unsubscribedAt == null }.map { ctx.subscriptionJson(it) })
    },
    "broadcast_topic_stats_list" to { ctx, p ->
        val topicId = p.need("source_topic_id")
        val topic = ctx.state.chats.values.flatMap { it.admin.topics }.find { it.id == topicId } ?: throw ApiError("TOPIC_NOT_FOUND")
        val chat = ctx.state.chats.getValue(topic.chatId)
        if (ctx.me.id !in chat.members) throw ApiError("NOT_MEMBER")
        if (!topic.isBroadcast) throw ApiError("NOT_A_BROADCAST_TOPIC")
        // A broadcast topic's posts are its chat's messages since the topic began, newest first.
        var posts = chat.messages.filter { it.sentAt >= topic.createdAt }.asReversed()
        p.str("before_id")?.let { before -> posts = posts.dropWhile { it.id != before }.drop(1) }
        val subscribers = ctx.subscriptions(topic).size
        obj("posts" to posts.take(p.int("limit") ?: 50).map {
            obj("source_message_id" to it.id, "posted_at" to it.sentAt, "views_here" to it.viewedBy.size, "views_total" to ctx.viewsTotal(it),
                "current_subscriber_count" to subscribers)
        })
    },
    "broadcast_post_stats" to { ctx, p ->
        val m = ctx.message(p.need("source_message_id"))
        obj("views_here" to m.viewedBy.size, "views_total" to ctx.viewsTotal(m))
    },
    "chat_messages_mark_viewed" to { ctx, p ->
        val chat = ctx.chat(p)
        val ids = p.strings("message_ids").toSet()
        chat.messages.filter { it.id in ids }.forEach { it.viewedBy += ctx.me.id }
        obj()
    },
)

// ── Rights ──────────────────────────────────────────────────────────────────

/** The chat's roles, with the built-in owner and member roles made on first use. */
internal fun Ctx.roles(chat: Chat): MutableList<Role> {
    val roles = chat.admin.roles
    if (roles.isEmpty()) {
        roles += Role(newId(), "owner", "#f39c12", "👑", "Владелец", true, 0).apply { permissions += ALL_KEYS }
        roles += Role(newId(), "member", "#95a5a6", null, "Участник", true, 1000).apply {
            permissions += CATALOG.filter { it.second }.map { it.first.first }
        }
    }
    return roles
}

/** Roles that [userId] holds in [chat]: the built-in ones by position, the others by assignment. */
internal fun Ctx.rolesOf(chat: Chat, userId: String): List<Role> = if (userId !in chat.members) emptyList() else
    roles(chat).filter { if (it.builtin) it.name == "member" || userId == chat.ownerId else userId in it.members }

internal fun Ctx.perms(chat: Chat, userId: String): Set<String> =
    if (userId == chat.ownerId) ALL_KEYS else rolesOf(chat, userId).flatMap { it.permissions }.toSet()

internal fun Ctx.requireRight(chat: Chat, key: String) {
    if (key !in perms(chat, me.id)) throw ApiError("PERMISSION_DENIED")
}

private fun Ctx.role(roleId: String): Pair<Chat, Role> {
    val chat = state.chats.values.find { c -> c.admin.roles.any { it.id == roleId } } ?: throw ApiError("ROLE_NOT_FOUND")
    if (me.id !in chat.members) throw ApiError("NOT_PARTICIPANT")
    return chat to chat.admin.roles.first { it.id == roleId }
}

private fun Ctx.roleJson(chat: Chat, r: Role) = obj(
    "role_id" to r.id, "name" to r.name, "color" to r.color, "badge_emoji" to r.badgeEmoji, "title" to r.title,
    "is_builtin" to r.builtin, "sort_order" to r.sortOrder,
    "member_count" to when { !r.builtin -> r.members.count { it in chat.members }; r.name == "owner" -> 1; else -> chat.members.size },
)

private fun Ctx.roleEvent(chat: Chat, method: String, role: Role) =
    emit(chat.members, method, obj("chat_id" to chat.id, "role_id" to role.id))

private fun Ctx.assign(p: JsonObject, add: Boolean): JsonObject {
    val chat = chat(p)
    requireRight(chat, "manage_roles")
    val userId = p.need("user_id")
    if (userId !in chat.members) throw ApiError("NOT_PARTICIPANT")
    val role = roles(chat).find { it.id == p.str("role_id") } ?: throw ApiError("ROLE_NOT_FOUND")
    if (role.builtin) throw ApiError(if (add) "BUILTIN_ROLE_CANNOT_ASSIGN" else "BUILTIN_ROLE_CANNOT_UNASSIGN")
    if (add) role.members += userId else role.members -= userId
    emit(chat.members, "participant_roles_changed", obj("chat_id" to chat.id, "user_id" to userId))
    log(chat, "roles", if (add) "role_assigned" else "role_unassigned", userId, obj("role_name" to role.name))
    chat.admin.paired.forEach { syncPairedMembers(chat, it) }
    return obj()
}

private fun Ctx.sanctionTarget(chat: Chat, p: JsonObject): User {
    val target = state.user(p.need("target_user_id"))
    if (target.id == chat.ownerId || target.id == me.id) throw ApiError("PERMISSION_DENIED")
    return target
}

private fun Ctx.adminEvent(chat: Chat, method: String, userId: String) =
    emit(chat.members, method, obj("chat_id" to chat.id, "user_id" to userId, "target_user_id" to userId))

// ── Admin log ───────────────────────────────────────────────────────────────

/** Writes an entry as the asking user and tells the members; [undo] makes it revertible. */
internal fun Ctx.log(
    chat: Chat, category: String, action: String, targetId: String? = null, payload: JsonObject = obj(),
    topicId: String? = null, undo: (Ctx.() -> Unit)? = null,
) {
    val entry = LogEntry(newId(), category, action, me.id, targetId, topicId, payload, state.stamp(), undo)
    chat.admin.log += entry
    emit(chat.members, "admin_log_entry", obj("chat_id" to chat.id, "entry_id" to entry.id))
}

/** Entries newest first under every filter of [p] but the category. */
private fun Ctx.logQuery(chat: Chat, p: JsonObject): List<LogEntry> {
    val text = p.str("text_search")?.trim()?.lowercase()?.ifEmpty { null }
    return chat.admin.log.asReversed().filter { e ->
        (p.str("period_from")?.let { e.createdAt >= iso(Instant.parse(it)) } ?: true) &&
            (p.str("period_to")?.let { e.createdAt <= iso(Instant.parse(it)) } ?: true) &&
            (p.str("actor_user_id")?.let { it == e.actorId } ?: true) &&
            (p.str("target_user_id")?.let { it == e.targetId } ?: true) &&
            (text == null || listOfNotNull(state.users[e.actorId]?.displayName, e.targetId?.let { state.users[it]?.displayName }, e.payload.toString())
                .any { text in it.lowercase() })
    }
}

private fun Ctx.logJson(e: LogEntry) = obj(
    "id" to e.id, "category" to e.category, "action" to e.action, "actor_user_id" to e.actorId,
    "actor_name" to state.users[e.actorId]?.displayName, "target_user_id" to e.targetId,
    "target_name" to e.targetId?.let { state.users[it]?.displayName }, "target_topic_id" to e.topicId,
    "payload" to e.payload, "created_at" to e.createdAt,
)

// ── Settings ────────────────────────────────────────────────────────────────

internal fun Ctx.setting(chat: Chat, key: String) = (chat.admin.settings[key] as? JsonPrimitive)?.contentOrNull

/** Found by search and joined without an invite link: on one's own or by a request. */
internal fun Ctx.isPublic(chat: Chat) = setting(chat, "privacy_mode") in setOf("public", "public_moderated")

private fun Ctx.chatInfo(chat: Chat) = JsonObject(chat.admin.settings + obj(
    "chat_id" to chat.id, "chat_type" to chat.type, "name" to chat.name, "owner_user_id" to chat.ownerId,
    "member_count" to chat.members.size, "per_chat_nickname" to chat.nicknames[me.id],
    "main_chat_id" to state.chats.values.find { c -> c.admin.paired.any { it.chat === chat } }?.id,
))

private fun Ctx.checkSetting(key: String, v: JsonElement) {
    val prim = v as? JsonPrimitive ?: throw ApiError("INVALID_VALUE")
    val default = DEFAULT_SETTINGS[key] as? JsonPrimitive ?: throw ApiError("UNKNOWN_SETTING")
    val valid = when {
        key in SETTING_CHOICES -> prim.isString && prim.content in SETTING_CHOICES.getValue(key)
        default.isString -> prim.isString && (key != "description" || prim.content.length <= 1000)
        default.booleanOrNull != null -> !prim.isString && prim.booleanOrNull != null
        else -> !prim.isString && (prim.intOrNull ?: -1) >= 0
    }
    if (!valid) throw ApiError("INVALID_VALUE")
}

private fun Ctx.changeSettings(chat: Chat, fields: Map<String, JsonElement>) {
    fields.forEach { (k, v) ->
        val old = chat.admin.settings[k]
        if (k != "name") chat.admin.settings[k] = v
        log(chat, "settings", "settings_changed", payload = obj("setting_key" to k,
            "old_value" to ((old as? JsonPrimitive)?.contentOrNull), "new_value" to (v as JsonPrimitive).content))
    }
    emit(chat.members, "chat_settings_changed", obj("chat_id" to chat.id, "fields" to JsonObject(fields)))
}

// ── Topics ──────────────────────────────────────────────────────────────────

/** The chat's topics, with the general (system) topic of a group or channel made on first use. */
private fun Ctx.topics(chat: Chat): List<Topic> {
    val topics = chat.admin.topics
    if (chat.type != "direct" && topics.none { it.isSystem }) {
        topics.add(0, Topic(newId(), chat.id, "Общая", null, null, null, false, state.stamp(), isSystem = true))
    }
    return topics
}

private fun Ctx.topic(p: JsonObject): Pair<Chat, Topic> {
    val chat = chat(p)
    return chat to (chat.admin.topics.find { it.id == p.str("topic_id") } ?: throw ApiError("TOPIC_NOT_FOUND"))
}

private fun Ctx.topicJson(t: Topic) = obj(
    "chat_id" to t.chatId, "topic_id" to t.id, "name" to t.name, "description" to t.description, "emoji" to t.emoji,
    "color" to t.color, "state" to t.state, "is_pinned" to (t.pinOrder != null), "pin_order" to t.pinOrder,
    "is_system" to t.isSystem, "is_broadcast" to t.isBroadcast, "is_unhidable" to t.unhidable, "created_at" to t.createdAt,
    "archived_at" to t.archivedAt,
)

private fun Ctx.topicEvent(chat: Chat, method: String, t: Topic, extra: JsonObject = obj()) =
    emit(chat.members, method, JsonObject(obj("chat_id" to chat.id, "topic_id" to t.id) + extra))

private fun Ctx.topicState(p: JsonObject, right: String, from: Set<String>, to: String, action: String?): JsonObject {
    val (chat, topic) = topic(p)
    requireRight(chat, right)
    if (topic.state !in from) throw ApiError("TOPIC_STATE_INVALID")
    val before = topic.state
    fun Ctx.set(next: String) {
        topic.state = next
        topic.archivedAt = if (next == "archived") state.stamp() else null
        if (next == "archived" || next == "deleted") topic.pinOrder = null
        topicEvent(chat, "topic_state_changed", topic, obj("state" to next, "new_state" to next))
    }
    set(to)
    if (action != null) {
        val undo: (Ctx.() -> Unit)? = if (action in REVERSIBLE) ({ set(before) }) else null
        log(chat, "topics", action, payload = obj("topic_name" to topic.name), topicId = topic.id, undo = undo)
    }
    return obj()
}


// ── Invite links and join requests ──────────────────────────────────────────

private fun Ctx.link(linkId: String): Pair<Chat, InviteLink> {
    val chat = state.chats.values.find { c -> c.admin.links.any { it.id == linkId } } ?: throw ApiError("INVITE_INVALID")
    if (me.id !in chat.members) throw ApiError("NOT_PARTICIPANT")
    return chat to chat.admin.links.first { it.id == linkId }
}

/** A link by its token or @vanity that can still be used. */
private fun Ctx.usableLink(token: String): Pair<Chat, InviteLink> {
    val t = token.trim().substringAfterLast('/').removePrefix("@")
    val chat = state.chats.values.find { c -> c.admin.links.any { it.token == t || it.vanity.equals(t, true) } } ?: throw ApiError("INVITE_INVALID")
    val link = chat.admin.links.last { it.token == t || it.vanity.equals(t, true) }
    if (link.revokedAt != null) throw ApiError("INVITE_REVOKED")
    if (link.expiresAt != null && link.expiresAt < iso(Instant.now())) throw ApiError("INVITE_EXPIRED")
    if (link.maxUses != null && link.uses.size >= link.maxUses) throw ApiError("INVITE_EXHAUSTED")
    return chat to link
}

private fun Ctx.linkJson(l: InviteLink) = obj(
    "link_id" to l.id, "chat_id" to l.chatId, "token" to l.token, "vanity_name" to l.vanity, "is_personal" to (l.boundUserId != null),
    "bound_user_id" to l.boundUserId, "max_uses" to l.maxUses, "uses_count" to l.uses.size, "expires_at" to l.expiresAt,
    "revoked_at" to l.revokedAt, "requires_approval" to l.requiresApproval, "created_by_user_id" to l.createdBy, "created_at" to l.createdAt,
)

private fun Ctx.personalLink(chat: Chat, userId: String, ttlDays: Long?): InviteLink {
    val link = InviteLink(newId(), chat.id, hexToken().take(16), null, 1, ttlDays?.let { iso(Instant.now().plus(Duration.ofDays(it))) },
        false, me.id, state.stamp(), userId)
    chat.admin.links += link
    return link
}

internal fun Ctx.addMember(chat: Chat, userId: String) {
    chat.members += userId
    emit(listOf(userId), "added_to_chat", obj("chat_id" to chat.id))
    log(chat, "members", "member_joined")
}

internal fun Ctx.submitRequest(chat: Chat, message: String?): JoinRequest {
    val requests = chat.admin.requests
    if (me.id in chat.members) throw ApiError("ALREADY_MEMBER")
    if (me.id in chat.admin.bans) throw ApiError("USER_BANNED")
    if (requests.any { it.userId == me.id && it.status == "pending" }) throw ApiError("ALREADY_PENDING")
    val weekAgo = iso(Instant.now().minus(Duration.ofDays(7)))
    if (requests.any { it.userId == me.id && it.status == "rejected" && (it.decidedAt ?: "") >= weekAgo }) throw ApiError("COOLDOWN_ACTIVE")
    val request = JoinRequest(newId(), chat.id, me.id, message, state.stamp())
    requests += request
    val approvers = chat.members.filter { "approve_join_requests" in perms(chat, it) }
    emit(approvers, "join_request_received", obj("chat_id" to chat.id, "request_id" to request.id, "user_id" to me.id, "message" to message))
    return request
}

private fun Ctx.request(requestId: String): Pair<Chat, JoinRequest> {
    val chat = state.chats.values.find { c -> c.admin.requests.any { it.id == requestId } } ?: throw ApiError("REQUEST_NOT_FOUND")
    if (me.id !in chat.members) throw ApiError("NOT_PARTICIPANT")
    return chat to chat.admin.requests.first { it.id == requestId }
}

private fun Ctx.requestJson(r: JoinRequest): JsonObject {
    val user = state.users[r.userId]
    return obj("request_id" to r.id, "chat_id" to r.chatId, "user_id" to r.userId, "chat_user" to obj("username" to user?.displayName),
        "first_name" to user?.displayName, "created_at" to r.createdAt, "message" to r.message, "status" to r.status,
        "restore_link_sent_at" to r.restoreLinkSentAt)
}

private fun Ctx.decide(requestId: String, approve: Boolean) {
    val (chat, request) = request(requestId)
    requireRight(chat, "approve_join_requests")
    if (request.status != "pending") throw ApiError("REQUEST_NOT_PENDING")
    if (approve && request.userId in chat.admin.bans) throw ApiError("USER_BANNED")
    request.status = if (approve) "approved" else "rejected"
    request.decidedAt = state.stamp()
    if (approve) {
        chat.members += request.userId
        emit(listOf(request.userId), "added_to_chat", obj("chat_id" to chat.id))
        log(chat, "members", "member_added", request.userId)
    }
    emit(chat.members + request.userId, "join_request_decided",
        obj("chat_id" to chat.id, "request_id" to request.id, "status" to request.status, "decided_by" to me.id))
}

private fun Ctx.decideBulk(ids: List<String>, approve: Boolean): JsonObject {
    if (ids.isEmpty()) throw ApiError("MISSING_REQUEST_IDS")
    val (done, failed) = ids.partition { runCatching { decide(it, approve) }.isSuccess }
    return obj((if (approve) "approved" else "rejected") to done, "failed" to failed)
}

// ── Paired chats ────────────────────────────────────────────────────────────

private fun Ctx.mainChat(p: JsonObject): Chat = chat(obj("chat_id" to p.need("main_chat_id")))

private fun Ctx.paired(p: JsonObject): Pair<Chat, Paired> {
    val id = p.need("paired_chat_id")
    val main = state.chats.values.find { c -> c.admin.paired.any { it.chat.id == id } } ?: throw ApiError("PAIRED_NOT_FOUND")
    if (me.id !in main.members) throw ApiError("NOT_PARTICIPANT")
    return main to main.admin.paired.first { it.chat.id == id }
}

private fun Ctx.pairedJson(x: Paired) = obj(
    "main_chat_id" to x.mainChatId, "paired_chat_id" to x.chat.id, "name" to x.chat.name, "is_private" to x.isPrivate,
    "frozen_at" to x.frozenAt, "created_at" to x.createdAt,
)

/** Members of a paired chat: the main chat's, or for a private one the owner and holders of a visible role. */
private fun Ctx.syncPairedMembers(main: Chat, x: Paired) {
    val want = main.members.filter { u -> !x.isPrivate || u == main.ownerId || rolesOf(main, u).any { it.id in x.visibilityRoles } }.toSet()
    (want - x.chat.members).forEach { emit(listOf(it), "added_to_chat", obj("chat_id" to x.chat.id)) }
    (x.chat.members - want).forEach { emit(listOf(it), "removed_from_chat", obj("chat_id" to x.chat.id, "reason" to "visibility")) }
    x.chat.members.retainAll(want)
    x.chat.members += want
}

private fun Ctx.freeze(p: JsonObject, frozen: Boolean): JsonObject {
    val (main, paired) = paired(p)
    requireRight(main, "manage_paired_chats")
    if ((paired.frozenAt != null) == frozen) throw ApiError(if (frozen) "ALREADY_FROZEN" else "NOT_FROZEN")
    if (!frozen && main.admin.paired.count { it.frozenAt == null } >= 5) throw ApiError("PAIRED_LIMIT_REACHED")
    paired.frozenAt = if (frozen) state.stamp() else null
    emit(main.members, if (frozen) "paired_frozen" else "paired_unfrozen",
        obj("paired_chat_id" to paired.chat.id, (if (frozen) "frozen_by" else "unfrozen_by") to me.id))
    return obj()
}

// ── Broadcast ───────────────────────────────────────────────────────────────

private fun Ctx.subscriptionJson(s: Subscription) = obj(
    "id" to s.id, "source_chat_id" to s.srcChatId, "source_topic_id" to s.srcTopicId, "destination_chat_id" to s.dstChatId,
    "destination_topic_id" to s.dstTopicId, "subscribed_by_user_id" to s.byUserId, "subscribed_at" to s.at,
    "unsubscribed_at" to s.unsubscribedAt,
)

/** The active subscriptions to broadcast topic [t]. */
private fun Ctx.subscriptions(t: Topic) =
    state.chats.values.flatMap { it.admin.subscriptions }.filter { it.srcTopicId == t.id && it.unsubscribedAt == null }

/** Views of post [m] here and of its copies in the subscribed chats. */
private fun Ctx.viewsTotal(m: Message) = m.viewedBy.size + state.messages.values.filter { it.sourceId == m.id }.sumOf { it.viewedBy.size }

/**
 * Copies broadcast post [m] of topic [feed] into the destination topic of each subscription to it, with
 * the new_message event to those chats' members, and tells the source chat's members where it went.
 */
internal fun Ctx.relay(m: Message, feed: Topic) {
    val reached = subscriptions(feed).mapNotNull { sub ->
        val dst = state.chats[sub.dstChatId] ?: return@mapNotNull null
        deliver(Message(newId(), dst, m.senderId, m.text, state.stamp(), topicId = sub.dstTopicId, sourceId = m.id))
        dst.id
    }
    emit(m.chat.members, "broadcast_post_published", obj("source_message_id" to m.id, "source_chat_id" to m.chat.id,
        "source_topic_id" to feed.id, "delivered_to_chats" to reached, "subscriber_count_snapshot" to reached.size))
}

/** Ends a subscription: from its destination chat, or with [force] from its source chat. */
private fun Ctx.unsubscribe(p: JsonObject, force: Boolean): JsonObject {
    val id = p.need("subscription_id")
    val sub = state.chats.values.flatMap { it.admin.subscriptions }.find { it.id == id } ?: throw ApiError("SUBSCRIPTION_NOT_FOUND")
    val side = state.chats[if (force) sub.srcChatId else sub.dstChatId]?.takeIf { me.id in it.members } ?: throw ApiError("PERMISSION_DENIED")
    if (force) { if (side.ownerId != me.id) throw ApiError("PERMISSION_DENIED") } else requireRight(side, "subscribe_external_broadcast")
    if (sub.unsubscribedAt != null) throw ApiError("ALREADY_UNSUBSCRIBED")
    sub.unsubscribedAt = state.stamp()
    val members = state.chats[sub.dstChatId]?.members.orEmpty() + state.chats[sub.srcChatId]?.members.orEmpty()
    emit(members, "broadcast_unsubscribed", obj("subscription_id" to sub.id, "destination_chat_id" to sub.dstChatId))
    return obj()
}
