/*
 * Turns chat system messages into centered one-line captions and picks an optional place in the
 * app that a tap on each caption should open. SystemMessageRow is the entry point. It sends
 * "service_hint" events to ServiceHintRow. For every other event it builds the caption with
 * textFor and the destination with routeForSystemEvent, and caches both per event type and
 * payload. All payload reads go through str, which returns null instead of throwing, so a missing
 * or malformed field falls back to placeholder wording. User ids are cut to eight characters
 * before they appear in a caption.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.calneria.app.data.api.MessageItem

/**
 * Maps an event type to a navigation route, or to null when the event has no destination. A null
 * route makes the row in SystemMessageRow non-clickable and drops the trailing arrow. Settings
 * routes pair "bundle" or "this_chat" with a section key. Topic events carry the payload's
 * topic_id, and a blank id becomes null.
 */
internal fun routeForSystemEvent(eventType: String, payload: JsonObject?): SystemMessageRoute? = when (eventType) {
    "owner_transfer_initiated",
    "owner_transfer_cancelled",
    "owner_transfer_completed" -> SystemMessageRoute.Settings("bundle", "ownership")
    "chat_description_changed",
    "chat_avatar_changed",
    "chat_renamed" -> SystemMessageRoute.Settings("this_chat", "avatar")
    "member_banned",
    "member_muted",
    "member_unbanned",
    "member_unmuted" -> SystemMessageRoute.Settings("bundle", "bans_mutes")
    "join_request_decided",
    "join_request_received" -> SystemMessageRoute.Settings("bundle", "invite_links")
    "topic_reopened",
    "topic_created",
    "topic_deleted",
    "topic_unarchived",
    "topic_closed",
    "topic_archived" -> SystemMessageRoute.Topics(str(payload, "topic_id")?.takeIf { it.isNotBlank() })
    "paired_chat_frozen",
    "paired_chat_attached",
    "paired_chat_detached" -> SystemMessageRoute.Settings("bundle", "paired_chats")
    "role_assigned",
    "role_updated",
    "role_created",
    "role_removed",
    "role_deleted" -> SystemMessageRoute.Settings("bundle", "roles")
    "chat_privacy_changed" -> SystemMessageRoute.Settings("this_chat", "privacy")
    "chat_settings_changed" -> {
        // Uses the string "field" first. If it is missing or not a primitive, it falls back to the
        // first key of the "fields" object, and to "" when "fields" is absent or not an object.
        // Example: {"fields":{"slow_mode_seconds":30}} gives raw "slow_mode_seconds" and section
        // "slow_mode". When several fields changed, only the first key in the object's order picks
        // the section.
        val raw = str(payload, "field")
            ?: (payload?.get("fields")?.let { runCatching { it.jsonObject.keys.firstOrNull() }.getOrNull() } ?: "")
        // Any unlisted field name, including the empty fallback, gives a null section.
        val section = when (raw) {
            "flood_protection_count",
            "flood_protection_mute_hours",
            "flood_protection_window_seconds",
            "flood_protection_enabled" -> "flood_protection"
            "description", "name" -> "avatar"
            "slow_mode_seconds" -> "slow_mode"
            "edit_window_seconds" -> "edit_window"
            "caps_to_lower" -> "caps"
            "allow_per_chat_nickname" -> "nicknames"
            "links_filter_domains", "links_filter" -> "links"
            "privacy_mode" -> "privacy"
            "newbie_restriction_minutes" -> "newbie_restriction"
            "history_visibility" -> "history_visibility"
            else -> null
        }
        // This branch never returns null, so every chat_settings_changed row is clickable, even
        // when the section is null.
        SystemMessageRoute.Settings("this_chat", section)
    }
    else -> null
}

/**
 * Draws one system message. The callbacks default to no-ops, so callers pass only the ones they
 * handle.
 */
@Composable
internal fun SystemMessageRow(
    msg: MessageItem,
    onDismissHint: (messageId: String) -> Unit = {},
    onHintButtonClick: (key: String) -> Unit = {},
    onRouteClick: (SystemMessageRoute) -> Unit = {},
) {
    // A payload that is a JSON array or primitive is treated as absent, so every field lookup
    // below falls back.
    val payload = msg.systemPayload?.let { it as? JsonObject }
    // A null event type becomes "", which gets no route and the generic "Системное событие"
    // caption from textFor.
    val eventType = msg.systemEventType.orEmpty()
    // Hint messages return early with their own card layout, so neither the caption nor the route
    // is computed for them.
    if (eventType == "service_hint") {
        ServiceHintRow(msg.id, payload, onDismissHint, onHintButtonClick)
        return
    }
    // Keyed on eventType and payload, so the text is rebuilt only when one of them changes
    // (JsonObject compares by content), not on every recomposition.
    val text = remember(eventType, payload) { textFor(eventType, payload) }
    val route = remember(eventType, payload) { routeForSystemEvent(eventType, payload) }
    // The arrow appears under the same condition as the clickable modifier below, so it marks
    // exactly the rows that react to taps.
    val visibleText = if (route == null) text else "$text →"
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(if (route == null) Modifier else Modifier.clickable { onRouteClick(route) }),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 320dp, so long captions wrap into a centered block instead of
        // spanning the screen.
        Text(
            visibleText,
            modifier = Modifier.widthIn(max = 320.dp).padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows an owner hint card: a title, action buttons read from the payload, and a "hide" link.
 * Buttons report their key through onHintButtonClick. The link reports the message id through
 * onDismissHint.
 */
@Composable
private fun ServiceHintRow(
    messageId: String,
    payload: JsonObject?,
    onDismissHint: (String) -> Unit,
    onHintButtonClick: (String) -> Unit,
) {
    // Expects "buttons" to be an array of objects with "key" and "label". If "buttons" is missing
    // or not an array, the result is an empty list. Entries that are not objects, or whose key or
    // label is absent or JSON null, are dropped. Order is kept.
    val buttons = remember(payload) {
        payload?.get("buttons")?.let { runCatching { it.jsonArray }.getOrNull() }
            ?.mapNotNull { arr ->
                val obj = runCatching { arr.jsonObject }.getOrNull() ?: return@mapNotNull null
                val key = obj["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val label = obj["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                key to label
            } ?: emptyList()
    }
    Box(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Подсказка для владельца", modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // Hint buttons are laid out two per row.
            val rows = buttons.chunked(2)
            // With an odd count the last row holds one button. For example, five buttons give rows
            // of 2, 2 and 1.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                rows.forEach { rowButtons ->
                    Row(
                        modifier = Modifier.wrapContentSize(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowButtons.forEach { (key, label) ->
                            Text(label, modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f))
                                .clickable { onHintButtonClick(key) }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                        }
                    }
                }
            }
            // Dismissal passes the message id, not a hint key, so the caller decides how to hide
            // this specific message.
            Text(
                "Скрыть подсказку",
                modifier = Modifier
                    .clickable { onDismissHint(messageId) }
                    .padding(start = 8.dp, top = 10.dp, end = 8.dp, bottom = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Returns the primitive's content as text, so a number 42 comes back as "42". It returns null when
 * the payload is null, the key is absent, the value is JSON null, or the value is an object or
 * array (the exception is caught).
 */
private fun str(payload: JsonObject?, key: String): String? =
    payload?.get(key)?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }

private fun actorName(payload: JsonObject?): String {
    // "by_user_id" wins over "actor_user_id". An empty result lets textFor substitute a role word
    // through ifEmpty.
    val id = str(payload, "by_user_id") ?: str(payload, "actor_user_id") ?: return ""
    return shortenId(id)
}

private fun targetName(payload: JsonObject?): String {
    // "user_id" is checked before "target_user_id". An empty result means no target is known.
    val id = str(payload, "user_id") ?: str(payload, "target_user_id") ?: return ""
    return shortenId(id)
}

/**
 * Example: the 12-character id "abcdef123456" becomes "abcdef12…". Ids of eight characters or
 * fewer are returned unchanged.
 */
private fun shortenId(id: String): String =
    if (id.length > 8) id.substring(0, 8) + "…" else id

/**
 * Builds the Russian caption for an event. The actor and target are resolved once up front and
 * shared by all branches. A missing name field (topic, role, bot, old or new name) becomes "", so
 * the caption shows empty quotes rather than failing. Unknown types produce a generic caption that
 * includes the raw type.
 */
private fun textFor(eventType: String, payload: JsonObject?): String {
    val who = actorName(payload)
    val target = targetName(payload)
    return when (eventType) {
        "chat_created" -> {
            val chatName = str(payload, "name")
            if (chatName.isNullOrBlank()) "${who.ifEmpty { "Создатель" }} создал чат"
            else "${who.ifEmpty { "Создатель" }} создал чат «$chatName»"
        }
        "chat_renamed" -> {
            val old = str(payload, "old_name") ?: ""
            val new = str(payload, "new_name") ?: ""
            "${who.ifEmpty { "Админ" }} переименовал чат: «$old» → «$new»"
        }
        "chat_description_changed" -> "${who.ifEmpty { "Админ" }} изменил описание чата"
        "chat_avatar_changed" -> "${who.ifEmpty { "Админ" }} обновил аватар чата"
        "chat_privacy_changed" -> {
            val old = str(payload, "old_mode") ?: ""
            val new = str(payload, "new_mode") ?: ""
            "${who.ifEmpty { "Админ" }} изменил режим приватности: $old → $new"
        }
        "owner_transfer_initiated" ->
            "Предложена передача чата ${target}"
        "owner_transfer_cancelled" ->
            "Передача чата отменена"
        "owner_transfer_completed" ->
            "${target.ifEmpty { "Новый владелец" }} — новый владелец чата"
        "topic_created" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} создал тему «$name»"
        }
        "topic_closed" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} закрыл тему «$name»"
        }
        "topic_reopened" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} открыл тему «$name»"
        }
        "topic_deleted" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} удалил тему «$name»"
        }
        "topic_archived" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} архивировал тему «$name»"
        }
        "topic_unarchived" -> {
            val name = str(payload, "topic_name") ?: ""
            "${who.ifEmpty { "Админ" }} разархивировал тему «$name»"
        }
        "member_joined" ->
            "${target.ifEmpty { "Участник" }} вошёл в чат"
        "member_left" ->
            "${target.ifEmpty { "Участник" }} вышел из чата"
        "member_kicked" ->
            "${who.ifEmpty { "Админ" }} исключил ${target.ifEmpty { "участника" }}"
        "member_banned" ->
            "${who.ifEmpty { "Админ" }} заблокировал ${target.ifEmpty { "участника" }}"
        "member_unbanned" ->
            "${who.ifEmpty { "Админ" }} разблокировал ${target.ifEmpty { "участника" }}"
        "member_muted" ->
            "${who.ifEmpty { "Админ" }} ограничил ${target.ifEmpty { "участника" }}"
        "member_unmuted" ->
            "${who.ifEmpty { "Админ" }} снял ограничение с ${target.ifEmpty { "участника" }}"
        "role_assigned" -> {
            val role = str(payload, "role_name") ?: ""
            "${who.ifEmpty { "Админ" }} назначил $target роль «$role»"
        }
        "role_removed" -> {
            val role = str(payload, "role_name") ?: ""
            "${who.ifEmpty { "Админ" }} снял с $target роль «$role»"
        }
        "pin_added" ->
            "${who.ifEmpty { "Участник" }} закрепил сообщение"
        "pin_removed" ->
            "${who.ifEmpty { "Участник" }} открепил сообщение"
        "bot_added" -> {
            val name = str(payload, "bot_name") ?: ""
            "${who.ifEmpty { "Админ" }} добавил бота «$name»"
        }
        "bot_removed" -> {
            val name = str(payload, "bot_name") ?: ""
            "${who.ifEmpty { "Админ" }} удалил бота «$name»"
        }
        "call_started" -> "Звонок начат"
        "call_ended" -> {
            // Reads the primitive's content as an Int. Non-numeric text, decimals and
            // non-primitive values all give null.
            val durationStr = payload?.get("duration_seconds")?.let {
                runCatching { it.jsonPrimitive.content.toIntOrNull() }.getOrNull()
            }
            // Zero, negative or missing durations print no time. Example: 125 seconds gives m = 2
            // and s = 5, shown as "2:05". Minutes are not wrapped into hours, so 3725 seconds
            // shows as "62:05".
            if (durationStr != null && durationStr > 0) {
                val m = durationStr / 60
                val s = durationStr % 60
                "Звонок завершён · $m:${s.toString().padStart(2, '0')}"
            } else {
                "Звонок завершён"
            }
        }
        "paired_chat_attached" ->
            "${who.ifEmpty { "Админ" }} прицепил парный чат"
        "paired_chat_detached" ->
            "${who.ifEmpty { "Админ" }} отцепил парный чат"
        "paired_chat_frozen" ->
            "${who.ifEmpty { "Админ" }} заморозил парный чат"
        "service_hint" -> {
            // handled by ServiceHintRow above; fallback just in case
            "Подсказка для владельца"
        }
        else -> "Системное событие: $eventType"
    }
}
