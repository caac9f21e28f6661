// Stands in for the app's server for local runs and tests (not the real server): profile fields and
// their privacy, notification, media and interaction settings, friends and contact groups, key
// recovery, interests and the app's published builds.
package ru.calneria.stub

import java.io.File
import java.util.Base64
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Per-user state of this file and Favorites.kt. */
class UserSettings {
    /** update_profile fields other than display_name: first_name, about, birth_date_hide_year … */
    val profile = LinkedHashMap<String, JsonElement>()
    /** field → public | contacts | friends | private */
    val fieldPrivacy = HashMap<String, String>()
    var searchable = true
    var showTyping = true
    val notifications = linkedMapOf("toast_enabled" to true, "flash_enabled" to true, "badge_enabled" to true)
    /** voice / circle → everyone | contacts | nobody */
    val mediaPolicy = linkedMapOf("voice" to "everyone", "circle" to "everyone")
    /** "voice/userId" → allowed */
    val mediaExceptions = LinkedHashMap<String, Boolean>()
    val interactions = LinkedHashMap<String, JsonElement>()
    val blockedMarks = LinkedHashSet<String>()
    var disableAutosave = false
    /** Friend requests this user sent or got; each request is held by both users. */
    val friendRequests = ArrayList<FriendRequest>()
    /** Key recovery requests this user made. */
    val recoveryAttempts = ArrayList<RecoveryAttempt>()
    val contactGroups = LinkedHashMap<String, ContactGroup>()
    val interests = ArrayList<Int>()
    // Favorites.kt
    var cloudLimit = 1536L * 1024 * 1024
    var offlineEnabled = false
    val favorites = ArrayList<Favorite>()
    val favoriteFolders = ArrayList<FavoriteFolder>()
    val chatFolders = ArrayList<ChatFolder>()
    var folderStrip = obj("strip_width" to 70, "show_names" to true, "swipe_between" to false)
    val contentFolders = ArrayList<ContentFolder>()
}

class ContactGroup(val id: String, var name: String, var color: String?, var sortOrder: Int) {
    val members = LinkedHashSet<String>()
}

class FriendRequest(val id: String, val from: String, val to: String)

class RecoveryAttempt(val id: String, val orgId: String, val requesterId: String, val note: String, val requestedAt: String) {
    var status = "pending"
}

private val Ctx.attempts get() = state.users.values.flatMap { it.settings.recoveryAttempts }

private fun Ctx.dropRequests(a: User, b: User) {
    val between = { r: FriendRequest -> setOf(r.from, r.to) == setOf(a.id, b.id) }
    a.settings.friendRequests.removeAll(between)
    b.settings.friendRequests.removeAll(between)
}

private val PROFILE_FIELDS = listOf(
    "first_name", "last_name", "patronymic", "about", "phone", "country", "birth_date", "gender", "status_text", "avatar_id",
)
private val PRIVACY_LEVELS = listOf("public", "contacts", "friends", "private")
private val WHO = setOf("everyone", "contacts", "nobody")
private val INTERACTION_KEYS = listOf("dm_who", "mention_who", "online_who", "avatar_who", "group_add_who")

/** The catalog of content marks users may hide. */
private val MARKS = listOf(
    "violence" to "Насилие", "profanity" to "Ненормативная лексика", "spoilers" to "Спойлеры", "politics" to "Политика",
)

/** Interest topics: id, code, title. */
private val TOPICS = listOf(
    "it" to "Технологии", "science" to "Наука", "music" to "Музыка", "movies" to "Кино", "books" to "Книги",
    "sport" to "Спорт", "travel" to "Путешествия", "food" to "Еда", "games" to "Игры", "art" to "Искусство",
    "business" to "Бизнес", "health" to "Здоровье",
).mapIndexed { i, (code, title) -> Triple(i + 1, code, title) }

/** Profile fields of [u] that the asking user may see, with the relationship between them. */
internal fun Ctx.profileFields(u: User): JsonObject {
    val viewer = user
    val self = viewer?.id == u.id
    val friend = viewer != null && viewer.id in u.friends
    val visible = u.settings.profile.filterKeys { key ->
        when (u.settings.fieldPrivacy[key] ?: "public") {
            "public" -> true
            "private" -> self
            else -> self || friend
        }
    }
    return JsonObject(visible + obj("relationship" to if (self) "self" else if (friend) "friend" else "stranger"))
}

private fun Ctx.friendJson(u: User) = obj("user_id" to u.id, "display_name" to u.displayName, "avatar_id" to u.settings.profile.str("avatar_id"))

private fun Map<String, JsonElement>.str(key: String) = JsonObject(this).str(key)

private fun Ctx.groupJson(g: ContactGroup) =
    obj("id" to g.id, "name" to g.name, "color" to g.color, "sort_order" to g.sortOrder, "member_count" to g.members.size)

private fun Ctx.group(p: JsonObject) = me.settings.contactGroups[p.need("group_id")] ?: throw ApiError("NOT_FOUND")

private fun groupName(p: JsonObject): String? =
    p.str("name")?.trim()?.also { if (it.length !in 1..40) throw ApiError("INVALID_NAME") }

/** Befriends two users and drops the requests between them. */
private fun Ctx.befriend(a: User, b: User) {
    a.friends += b.id
    b.friends += a.id
    dropRequests(a, b)
}

private fun Ctx.unfriend(a: User, b: User) {
    a.friends -= b.id
    b.friends -= a.id
    a.settings.contactGroups.values.forEach { it.members -= b.id }
    b.settings.contactGroups.values.forEach { it.members -= a.id }
}

/** Newest APK in the folder named by the system property calneria.stub.releases: calneria-<version>.apk. */
private fun latestRelease(): File? = System.getProperty("calneria.stub.releases")?.let(::File)
    ?.listFiles { f -> f.name.startsWith("calneria-") && f.name.endsWith(".apk") }
    ?.maxByOrNull { it.lastModified() }

private fun releaseVersion(f: File) = f.name.removePrefix("calneria-").removeSuffix(".apk")

internal val settingsHandlers: Map<String, Handler> = mapOf(
    "update_profile" to { ctx, p ->
        p.str("display_name")?.let { name ->
            ctx.me.displayName = name.trim().ifEmpty { throw ApiError("INVALID_NAME") }
        }
        for ((key, value) in p) {
            if (key == "token" || key == "display_name") continue
            // An emptied field is cleared.
            if ((value as? JsonPrimitive)?.isString == true && value.content.isEmpty()) ctx.me.settings.profile -= key
            else ctx.me.settings.profile[key] = value
        }
        obj()
    },
    "get_my_field_privacy" to { ctx, _ ->
        obj("fields" to PROFILE_FIELDS, "levels" to PRIVACY_LEVELS, "field_privacy" to ctx.me.settings.fieldPrivacy)
    },
    "set_field_privacy" to { ctx, p ->
        val field = p.need("field")
        val level = p.need("level")
        if (field !in PROFILE_FIELDS || level !in PRIVACY_LEVELS) throw ApiError("INVALID_PRIVACY")
        ctx.me.settings.fieldPrivacy[field] = level
        obj()
    },
    "get_searchable" to { ctx, _ -> obj("searchable" to ctx.me.settings.searchable) },
    "set_searchable" to { ctx, p -> ctx.me.settings.searchable = p.bool("searchable") ?: true; obj() },
    "get_show_typing" to { ctx, _ -> obj("global" to ctx.me.settings.showTyping) },
    "set_show_typing_global" to { ctx, p -> ctx.me.settings.showTyping = p.bool("enabled") ?: true; obj() },
    "get_notification_settings" to { ctx, _ -> obj(*ctx.me.settings.notifications.map { it.key to it.value }.toTypedArray()) },
    "set_notification_settings" to { ctx, p ->
        val n = ctx.me.settings.notifications
        for (key in n.keys.toList()) p.bool(key)?.let { n[key] = it }
        obj()
    },
    "get_media_policy" to { ctx, _ ->
        val s = ctx.me.settings
        obj("voice" to s.mediaPolicy["voice"], "circle" to s.mediaPolicy["circle"], "exceptions" to s.mediaExceptions.map { (k, allowed) ->
            obj("media_type" to k.substringBefore('/'), "user_id" to k.substringAfter('/'), "allowed" to allowed)
        })
    },
    "set_media_policy" to { ctx, p ->
        for (type in listOf("voice", "circle")) p.str(type)?.let {
            if (it !in WHO) throw ApiError("INVALID_POLICY")
            ctx.me.settings.mediaPolicy[type] = it
        }
        obj()
    },
    "set_media_exception" to { ctx, p ->
        val type = p.need("media_type").takeIf { it == "voice" || it == "circle" } ?: throw ApiError("INVALID_MEDIA_TYPE")
        val target = ctx.state.user(p.need("user_id"))
        ctx.me.settings.mediaExceptions["$type/${target.id}"] = p.bool("allowed") ?: false
        obj()
    },
    "remove_media_exception" to { ctx, p ->
        ctx.me.settings.mediaExceptions -= "${p.need("media_type")}/${p.need("user_id")}"
        obj()
    },

    // Interactions, blocking and content marks.
    "user_settings_get_interactions" to { ctx, _ ->
        val s = ctx.me.settings.interactions
        JsonObject(INTERACTION_KEYS.associateWith { s[it] ?: JsonPrimitive("everyone") } +
            mapOf("hide_comments_global" to (s["hide_comments_global"] ?: JsonPrimitive(false))))
    },
    "user_settings_set_interactions" to { ctx, p ->
        for (key in INTERACTION_KEYS) p.str(key)?.let { if (it !in WHO) throw ApiError("INTERACTION_WHO_INVALID") }
        for (key in INTERACTION_KEYS + "hide_comments_global") p[key]?.let { ctx.me.settings.interactions[key] = it }
        obj()
    },
    "user_settings_block_user" to { ctx, p ->
        val target = ctx.state.user(p.str("target_user_id")?.takeIf { it.isNotBlank() } ?: throw ApiError("TARGET_USER_ID_REQUIRED"))
        if (target.id == ctx.me.id) throw ApiError("CANNOT_BLOCK_SELF")
        ctx.me.blocked += target.id
        obj()
    },
    "user_settings_unblock_user" to { ctx, p -> ctx.me.blocked -= p.need("target_user_id"); obj() },
    "user_settings_list_blocked" to { ctx, _ -> obj("blocked" to ctx.me.blocked.toList()) },
    "content_marks_list_catalog" to { _, _ -> obj("marks" to MARKS.map { (code, title) -> obj("code" to code, "title_ru" to title) }) },
    "content_marks_list_blocked" to { ctx, _ -> obj("blocked" to ctx.me.settings.blockedMarks.toList()) },
    "content_marks_block" to { ctx, p ->
        val code = p.need("mark_code")
        if (MARKS.none { it.first == code }) throw ApiError("UNKNOWN_MARK")
        ctx.me.settings.blockedMarks += code
        obj()
    },
    "content_marks_unblock" to { ctx, p -> ctx.me.settings.blockedMarks -= p.need("mark_code"); obj() },
    "blog_user_get_disable_autosave" to { ctx, _ -> obj("disabled" to ctx.me.settings.disableAutosave) },
    "blog_user_set_disable_autosave" to { ctx, p -> ctx.me.settings.disableAutosave = p.bool("disabled") ?: false; obj() },

    // Friends: a toggle sends, accepts or withdraws a request, or ends the friendship.
    "friend_toggle" to { ctx, p ->
        val target = ctx.state.user(p.need("user_id"))
        if (target.id == ctx.me.id) throw ApiError("INVALID_USER")
        val reqs = ctx.me.settings.friendRequests
        when {
            target.id in ctx.me.friends -> ctx.unfriend(ctx.me, target)
            reqs.any { it.from == target.id } -> ctx.befriend(ctx.me, target)
            reqs.any { it.to == target.id } -> ctx.dropRequests(ctx.me, target)
            else -> FriendRequest(newId(), ctx.me.id, target.id).let {
                reqs += it
                target.settings.friendRequests += it
            }
        }
        obj("is_friend" to (target.id in ctx.me.friends), "request_sent" to reqs.any { it.from == ctx.me.id && it.to == target.id })
    },
    "friend_list" to { ctx, _ -> obj("friends" to ctx.me.friends.mapNotNull { ctx.state.users[it] }.map { ctx.friendJson(it) }) },
    "friend_requests_incoming" to { ctx, _ ->
        obj("requests" to ctx.me.settings.friendRequests.filter { it.to == ctx.me.id }.map { r ->
            JsonObject(obj("id" to r.id, "from_user_id" to r.from) + ctx.friendJson(ctx.state.user(r.from)).filterKeys { it != "user_id" })
        })
    },
    "friend_requests_outgoing" to { ctx, _ ->
        obj("requests" to ctx.me.settings.friendRequests.filter { it.from == ctx.me.id }.map { r ->
            JsonObject(obj("id" to r.id, "to_user_id" to r.to) + ctx.friendJson(ctx.state.user(r.to)).filterKeys { it != "user_id" })
        })
    },
    "friend_request_respond" to { ctx, p ->
        val req = ctx.me.settings.friendRequests.find { it.id == p.need("request_id") && it.to == ctx.me.id } ?: throw ApiError("NOT_FOUND")
        when (p.need("action")) {
            "accept" -> ctx.befriend(ctx.me, ctx.state.user(req.from))
            "reject" -> ctx.dropRequests(ctx.me, ctx.state.user(req.from))
            else -> throw ApiError("INVALID_ACTION")
        }
        obj()
    },
    "friend_delete" to { ctx, p -> ctx.unfriend(ctx.me, ctx.state.user(p.need("user_id"))); obj() },

    // Contact groups: groups of one's friends.
    "contact_groups_list" to { ctx, _ ->
        obj("groups" to ctx.me.settings.contactGroups.values.sortedBy { it.sortOrder }.map { ctx.groupJson(it) })
    },
    "contact_groups_create" to { ctx, p ->
        val name = groupName(p) ?: throw ApiError("INVALID_NAME")
        val groups = ctx.me.settings.contactGroups
        if (groups.values.any { it.name.equals(name, ignoreCase = true) }) throw ApiError("DUPLICATE_NAME")
        val g = ContactGroup(newId(), name, p.str("color"), groups.size)
        groups[g.id] = g
        obj("group" to ctx.groupJson(g))
    },
    "contact_groups_update" to { ctx, p ->
        val g = ctx.group(p)
        groupName(p)?.let { name ->
            if (ctx.me.settings.contactGroups.values.any { it !== g && it.name.equals(name, ignoreCase = true) }) throw ApiError("DUPLICATE_NAME")
            g.name = name
        }
        p.str("color")?.let { g.color = it }
        p.int("sort_order")?.let { g.sortOrder = it }
        obj("group" to ctx.groupJson(g))
    },
    "contact_groups_delete" to { ctx, p -> ctx.me.settings.contactGroups -= ctx.group(p).id; obj() },
    "contact_groups_add_member" to { ctx, p ->
        val g = ctx.group(p)
        val contact = p.need("contact_user_id")
        if (contact !in ctx.me.friends) throw ApiError("NOT_CONTACT")
        g.members += contact
        obj()
    },
    "contact_groups_remove_member" to { ctx, p -> ctx.group(p).members -= p.need("contact_user_id"); obj() },
    "contact_groups_get_member_groups" to { ctx, p ->
        val contact = p.need("contact_user_id")
        obj("groups" to ctx.me.settings.contactGroups.values.filter { contact in it.members }.map { ctx.groupJson(it) })
    },
    "contacts_list_filtered" to { ctx, p ->
        val members = p.str("group_id")?.let { ctx.group(p).members }
        obj("friends" to ctx.me.friends.filter { members == null || it in members }
            .mapNotNull { ctx.state.users[it] }.map { ctx.friendJson(it) })
    },

    // Key recovery of an organization's master key; without an organization it is not available.
    "key_recovery_list" to { ctx, p ->
        val orgId = p.str("org_id").orEmpty()
        if (orgId.isEmpty()) throw ApiError("RECOVERY_DISABLED")
        val all = p.bool("include_resolved") == true
        obj("items" to ctx.attempts.filter { it.orgId == orgId && (all || it.status == "pending") }.map {
            obj("attempt_id" to it.id, "status" to it.status, "requested_at" to it.requestedAt, "note" to it.note)
        })
    },
    "key_recovery_request" to { ctx, p ->
        val orgId = p.str("org_id").orEmpty()
        if (orgId.isEmpty()) throw ApiError("RECOVERY_DISABLED")
        val a = RecoveryAttempt(newId(), orgId, ctx.me.id, p.str("note").orEmpty(), ctx.state.stamp())
        ctx.me.settings.recoveryAttempts += a
        obj("attempt_id" to a.id)
    },
    "key_recovery_approve" to { ctx, p ->
        val a = ctx.attempts.find { it.id == p.need("attempt_id") && it.orgId == p.str("org_id") } ?: throw ApiError("NOT_FOUND")
        if (a.requesterId == ctx.me.id) throw ApiError("FORBIDDEN")
        if (a.status != "pending") throw ApiError("NOT_PENDING")
        a.status = "approved"
        obj()
    },

    // Interests.
    "interest_topics_list" to { _, _ ->
        obj("topics" to TOPICS.map { (id, code, title) -> obj("id" to id, "code" to code, "title_ru" to title, "is_active" to true, "sort_order" to id) })
    },
    "interests_list_user" to { ctx, _ -> obj("topic_ids" to ctx.me.settings.interests) },
    "interests_set_user" to { ctx, p ->
        val ids = (p["topic_ids"] as? kotlinx.serialization.json.JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }.distinct()
        if (ids.size < 10) throw ApiError("INTERESTS_TOO_FEW")
        if (ids.any { id -> TOPICS.none { it.first == id } }) throw ApiError("UNKNOWN_TOPIC")
        ctx.me.settings.interests.apply { clear(); addAll(ids) }
        obj()
    },

    // The app's published builds.
    "app_latest_version" to { _, _ ->
        val f = latestRelease() ?: throw ApiError("NO_RELEASE")
        obj("version" to releaseVersion(f), "build_ts" to f.lastModified() / 1000,
            "build_date" to iso(java.time.Instant.ofEpochMilli(f.lastModified())).take(10), "size" to f.length())
    },
    "app_download_chunk" to { _, p ->
        val f = latestRelease()?.takeIf { releaseVersion(it) == p.str("version") } ?: throw ApiError("NO_RELEASE")
        val offset = (p.long("offset") ?: 0).coerceIn(0, f.length())
        val limit = (p.int("limit") ?: 65536).coerceIn(1, 1 shl 20)
        val bytes = f.readBytes()
        val part = bytes.copyOfRange(offset.toInt(), minOf(bytes.size, offset.toInt() + limit))
        obj("data" to Base64.getEncoder().encodeToString(part), "total" to bytes.size)
    },
)
