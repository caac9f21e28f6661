/*
 * Turns admin audit-log entries into Russian display text. render maps an action code, actor,
 * target and an optional JSON payload to a sentence. categoryRu gives a label for a category code,
 * and isReversible checks an action code against a fixed set. The object holds only immutable
 * lookup tables, so its functions can be called in any order. REVERT_WINDOW_MINUTES is a public
 * constant that nothing in this object reads.
 */
package ru.calneria.app.ui.chats.admin

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Russian templates for the admin audit log.
 */
object AdminLogTemplates {

    /** Actions that can be reverted. */
    private val REVERSIBLE_ACTIONS: Set<String> = setOf(
        "user_banned",
        "user_muted",
        "user_kicked",
        "role_deleted",
        "role_unassigned",
        "message_deleted",
        "topic_archived",
        "topic_deleted",
    )

    /** Revert window in minutes. */
    const val REVERT_WINDOW_MINUTES: Int = 30

    /**
     * Keys are category codes; categoryRu falls back to a generated label for any code missing
     * here.
     */
    private val CATEGORY_LABELS_RU = mapOf(
        "roles" to "Роли",
        "members" to "Участники",
        "messages" to "Сообщения",
        "topics" to "Темы",
        "sanctions" to "Санкции",
        "settings" to "Настройки",
        "ownership" to "Владение",
        "other" to "Прочее",
    )

    /**
     * Unknown codes get only their first character uppercased, so "billing" becomes "Billing"; an
     * empty string stays empty.
     */
    fun categoryRu(category: String): String =
        CATEGORY_LABELS_RU[category] ?: category.replaceFirstChar { it.uppercase() }

    /**
     * Exact, case-sensitive lookup in REVERSIBLE_ACTIONS, so "user_unbanned" returns false.
     */
    fun isReversible(action: String): Boolean = action in REVERSIBLE_ACTIONS

    /**
     * Render an entry into a Russian sentence. Blank or missing actor and target are shown as "—".
     */
    fun render(
        action: String,
        actor: String?,
        target: String?,
        payload: JsonElement?,
    ): String {
        // Whitespace-only input such as "  " counts as blank and is replaced by the dash too.
        val a = actor?.takeIf { it.isNotBlank() } ?: "—"
        val t = target?.takeIf { it.isNotBlank() } ?: "—"
        // A payload that is a JSON array, primitive or null leaves pl null, so every field lookup
        // below returns null.
        val pl = (payload as? JsonObject)
        // A JSON null yields null through contentOrNull, and a number comes back as its text, so 5
        // reads as "5". A nested object or array under the key makes jsonPrimitive throw.
        fun field(key: String): String? = pl?.get(key)?.jsonPrimitive?.contentOrNull
        val reason = field("reason")
        val roleName = field("role_name")
        val oldText = field("old_text")
        val newText = field("new_text")
        val until = field("until")
        val settingKey = field("setting_key")
        val oldValue = field("old_value")
        val newValue = field("new_value")
        val topicName = field("topic_name")
        // Each branch uses only the fields its sentence needs, and a missing role or topic name is
        // shown as "?".
        return when (action) {
            "role_created" -> "$a создал роль «${roleName ?: "?"}»"
            "role_updated" -> "$a изменил роль «${roleName ?: "?"}»"
            "role_permissions_changed" -> "$a изменил права роли «${roleName ?: "?"}»"
            "role_assigned" -> "$a назначил $t роль «${roleName ?: "?"}»"
            "role_unassigned" -> "$a снял с $t роль «${roleName ?: "?"}»"
            "role_deleted" -> "$a удалил роль «${roleName ?: "?"}»"
            "role_reordered" -> "$a изменил порядок ролей"
            "user_banned" -> buildString {
                append("$a забанил $t")
                // until is printed as raw text without parsing. It only has to be non-null, while
                // reason is skipped when blank as well.
                if (until != null) append(" (до $until)")
                if (!reason.isNullOrBlank()) append(" — $reason")
            }
            "user_unbanned" -> "$a разбанил $t"
            "user_muted" -> buildString {
                append("$a замьютил $t")
                if (until != null) append(" (до $until)")
                if (!reason.isNullOrBlank()) append(" — $reason")
            }
            "user_unmuted" -> "$a размьютил $t"
            "user_kicked" -> "$a исключил $t"
            "message_deleted" -> "$a удалил сообщение $t"
            "message_edited" -> buildString {
                append("$a изменил сообщение")
                // The before-and-after text is added only when both are present; if only one is
                // present, neither is shown.
                if (oldText != null && newText != null) append(": «$oldText» → «$newText»")
            }
            "message_pinned" -> "$a закрепил сообщение"
            "message_unpinned" -> "$a открепил сообщение"
            "topic_created" -> "$a создал тему «${topicName ?: "?"}»"
            "topic_archived" -> "$a архивировал тему «${topicName ?: "?"}»"
            "topic_deleted" -> "$a удалил тему «${topicName ?: "?"}»"
            "topic_pinned" -> "$a закрепил тему «${topicName ?: "?"}»"
            "topic_unpinned" -> "$a открепил тему «${topicName ?: "?"}»"
            "member_added" -> "$a добавил $t"
            "member_left" -> "$a покинул чат"
            "member_removed" -> "$a удалил $t"
            "member_joined" -> "$a вошёл в чат"
            "settings_changed" -> buildString {
                append("$a изменил настройку")
                if (settingKey != null) append(" «$settingKey»")
                // With setting_key "slow_mode", old_value 0 and new_value 10, the result ends with
                // «slow_mode»: 0 → 10; a lone old or new value is dropped.
                if (oldValue != null && newValue != null) append(": $oldValue → $newValue")
            }
            "ownership_transferred" -> "$a передал владение $t"
            "ownership_transfer_initiated" -> "$a инициировал передачу владения $t"
            "ownership_transfer_cancelled" -> "$a отменил передачу владения"
            "messages_purged" -> {
                // deleted_count is read only in this branch, and a missing count shows as "?".
                val deleted = field("deleted_count") ?: "?"
                "$a удалил $deleted сообщ. от $t"
            }
            "action_reverted" -> "$a откатил действие"
            "topic_restored" -> "$a восстановил тему «${topicName ?: "?"}»"
            // Unknown actions are shown as their raw code.
            else -> action
        }
    }
}
