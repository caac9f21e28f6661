/*
 * Shows a document's change log as a filterable list with "load more" paging, driven by a view
 * model whose events, loading, done and error streams are collected here. The action dropdown and
 * the actor text field both keep their values in local state and pass both current values to the
 * model's setFilter on every change. Each event row gets its icon and verb from actionLabel, a
 * one-line detail from detailsLine, which reads fields from the event's JSON payload, and a short
 * timestamp from formatTime.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Журнал изменений по документу. Пагинация «Загрузить ещё».
 */
@Composable
fun DocLogScreen(docId: String, onBack: () -> Unit, model: DocLogViewModel = viewModel()) {
    // Each collected stream triggers recomposition when the model emits, so the list, spinner,
    // footer and error text always reflect the model's latest state.
    val events by model.events.collectAsState()
    val loading by model.loading.collectAsState()
    val done by model.done.collectAsState()
    val err by model.error.collectAsState()

    // The filter values live only in this composition, and each change sends both of them to the
    // model together, so one filter never resets the other.
    var actionFilter by remember { mutableStateOf("") }
    var actorQuery by remember { mutableStateOf("") }

    // Keyed on docId, so the initial load runs once per document, not on every recomposition, and
    // runs again if the screen is reused for another id.
    LaunchedEffect(docId) { model.loadDoc(docId) }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("История изменений") },
            navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
        ) }
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 12.dp).fillMaxSize()) {
            ActionFilterDropdown(actionFilter) {
                // Sends the new action key together with the current actor text. An empty key
                // means all events.
                actionFilter = it; model.setFilter(actionFilter, actorQuery, null, null)
            }
            Spacer(Modifier.height(6.dp))
            // setFilter runs on every keystroke, using the current action key and the updated
            // actor text.
            OutlinedTextField(
                value = actorQuery,
                onValueChange = { actorQuery = it; model.setFilter(actionFilter, actorQuery, null, null) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Кто (фамилия, имя)") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))

            // The error is shown above the list without hiding it, so events already loaded stay
            // visible.
            if (err != null) Text("Ошибка: $err", color = MaterialTheme.colorScheme.error)

            // weight(1f) gives the list whatever height the filters leave, so the filters stay in
            // place while the list scrolls.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keys come from event ids, so ids must be unique within the list: Compose's lazy
                // lists reject duplicate keys.
                items(events, key = { it.id }) { ev ->
                    DocLogRow(ev)
                    HorizontalDivider()
                }
                // The footer has three cases. While more pages remain, it shows a spinner during a
                // load or a "load more" button otherwise. Once paging is done, an empty list that
                // is not loading gets a "no events" message. A finished, non-empty list gets no
                // footer.
                item {
                    if (!done) {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            else TextButton(onClick = { model.loadMore() }) { Text("Загрузить ещё") }
                        }
                    } else if (events.isEmpty() && !loading) {
                        Text(
                            "Нет событий по этому документу.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Read-only dropdown over a fixed list of action keys paired with labels, the same 19 keys that
 * actionLabel handles. The empty key stands for all events, and picking an entry closes the menu
 * before calling onChange with the key.
 */
@Composable
fun ActionFilterDropdown(value: String, onChange: (String) -> Unit) {
    // Пустой ключ — «все события».
    val options = listOf(
        "" to "Все события",
        "created" to "Создание",
        "renamed" to "Переименование",
        "body_updated" to "Правка текста",
        "version_finalized" to "Утверждение версии",
        "rolled_back" to "Откат",
        "acl_added" to "Доступ — выдан",
        "acl_changed" to "Доступ — изменён",
        "acl_removed" to "Доступ — отозван",
        "share_link_created" to "Ссылка создана",
        "share_link_revoked" to "Ссылка отозвана",
        "share_link_used" to "Ссылка использована",
        "published_in_org" to "Публикация в орги",
        "comment_added" to "Комментарий добавлен",
        "comment_resolved" to "Комментарий закрыт",
        "comment_deleted" to "Комментарий удалён",
        "moved_to_trash" to "В корзину",
        "restored_from_trash" to "Из корзины",
        "purged" to "Удалён навсегда",
        "conflict_recorded" to "Конфликт",
    )
    var open by remember { mutableStateOf(false) }
    // A value that matches no option, for example an unknown key, is shown as "all events" rather
    // than as blank text.
    val label = options.firstOrNull { it.first == value }?.second ?: "Все события"
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        // The field only displays the chosen label. Typing is disabled, and the enclosing box
        // opens and closes the menu through onExpandedChange.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            label = { Text("Действие") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) }
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The menu closes first, then the key, not the label, is passed to onChange.
            options.forEach { (key, lab) ->
                DropdownMenuItem(
                    text = { Text(lab) },
                    onClick = { open = false; onChange(key) }
                )
            }
        }
    }
}

/**
 * Lays out one event as an icon, then a bold line combining the actor name, the verb and an
 * optional document title, an optional smaller detail line, and the time on the right.
 */
@Composable
fun DocLogRow(ev: DocLogEvent) {
    val (icon, verb) = actionLabel(ev.action)
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(icon, modifier = Modifier.padding(end = 10.dp))
        Column(modifier = Modifier.weight(1f)) {
            val who = buildString {
                append(ev.actorName)
                append(" ")
                append(verb)
                // The title suffix is added only when docTitle is neither null nor blank.
                if (!ev.docTitle.isNullOrBlank()) append(" в «${ev.docTitle}»")
            }
            Text(who, fontWeight = FontWeight.Medium)

            // A payload that is not a JSON object becomes null here, which detailsLine turns into
            // an empty string. The detail line is then skipped.
            val details = detailsLine(ev.action, ev.payload as? JsonObject)
            if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            formatTime(ev.createdAt),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** Эмодзи + короткий глагол «что произошло». */
private fun actionLabel(action: String): Pair<String, String> = when (action) {
    "created" -> "📄" to "создал документ"
    "renamed" -> "✏️" to "переименовал"
    "body_updated" -> "📝" to "правка текста"
    "version_finalized" -> "✔️" to "утвердил версию"
    "rolled_back" -> "↩️" to "откат на версию"
    "acl_added" -> "🔑" to "выдал доступ"
    "acl_changed" -> "🔄" to "изменил уровень доступа"
    "acl_removed" -> "❌" to "забрал доступ"
    "share_link_created" -> "🔗" to "создал ссылку"
    "share_link_revoked" -> "🚫" to "отозвал ссылку"
    "share_link_used" -> "👁" to "использована ссылка"
    "published_in_org" -> "🏢" to "опубликовал в орги"
    "comment_added" -> "💬" to "добавил комментарий"
    "comment_resolved" -> "✅" to "закрыл комментарий"
    "comment_deleted" -> "🗑" to "удалил комментарий"
    "moved_to_trash" -> "🗑" to "отправил в корзину"
    "restored_from_trash" -> "♻️" to "восстановил из корзины"
    "purged" -> "⛔" to "удалил навсегда"
    "conflict_recorded" -> "⚠️" to "зафиксирован конфликт"
    else -> "•" to action
}

/** Однострочное «что именно» из payload. */
private fun detailsLine(action: String, payload: JsonObject?): String {
    // Each branch reads named payload fields. A missing key or JSON null becomes empty text or
    // null, while a field holding an object or array makes jsonPrimitive throw.
    if (payload == null) return ""
    return when (action) {
        "renamed" -> {
            val old = payload["old_title"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Missing titles still produce the arrow with empty quotes, as «» → «new».
            val new = payload["new_title"]?.jsonPrimitive?.contentOrNull.orEmpty()
            "«${old}» → «${new}»"
        }
        "body_updated" -> {
            val was = payload["char_count_before"]?.jsonPrimitive?.intOrNull
            val now = payload["char_count_after"]?.jsonPrimitive?.intOrNull
            // Both counts must parse as integers. For example, 1200 and 1350 give "1200 → 1350
            // символов", and if either count is missing the result is empty.
            if (was != null && now != null) "$was → $now символов" else ""
        }
        "rolled_back" -> {
            val to = payload["to_version_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Only the first 8 characters of the version id are shown. An id shorter than that is
            // shown whole.
            if (to.isNotBlank()) "→ ${to.take(8)}" else ""
        }
        "version_finalized" -> {
            val v = payload["version_no"]?.jsonPrimitive?.intOrNull
            if (v != null) "v.$v" else ""
        }
        "acl_added", "acl_removed" -> {
            val kind = payload["grantee_kind"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // A missing or null grantee_id is shown as "(орги)". The permission suffix is added
            // only when it is non-blank.
            val gid  = payload["grantee_id"]?.jsonPrimitive?.contentOrNull ?: "(орги)"
            val perm = payload["permission"]?.jsonPrimitive?.contentOrNull.orEmpty()
            "$kind: $gid${if (perm.isNotBlank()) " — $perm" else ""}"
        }
        "acl_changed" -> {
            val old  = payload["old_perm"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val new  = payload["new_perm"]?.jsonPrimitive?.contentOrNull.orEmpty()
            "$old → $new"
        }
        "share_link_created" -> {
            val kind = payload["link_kind"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val perm = payload["permission"]?.jsonPrimitive?.contentOrNull.orEmpty()
            "$kind ($perm)"
        }
        "published_in_org" -> {
            val on = payload["on"]?.jsonPrimitive?.contentOrNull.orEmpty()
            // Matches the primitive's text content, so a JSON boolean and the string "true" or
            // "false" both match. Any other value gives empty text.
            if (on == "true") "включено" else if (on == "false") "выключено" else ""
        }
        "conflict_recorded" -> "параллельная правка"
        else -> ""
    }
}

/** Лёгкое форматирование времени: «DD.MM HH:MM». */
private fun formatTime(s: String): String {
    // Empty input returns an empty string before any regex work.
    if (s.isEmpty()) return ""
    // find searches anywhere in the string, so any text after the minutes, such as seconds or an
    // offset, is ignored. No time zone conversion is done. Input without a match is returned
    // unchanged.
    val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})").find(s) ?: return s
    // Groups 3, 2, 4 and 5 (day, month, hour, minute) build "DD.MM HH:MM", so "YYYY-MM-DDTHH:MM"
    // becomes "DD.MM HH:MM" and the year is dropped.
    return "${m.groupValues[3]}.${m.groupValues[2]} ${m.groupValues[4]}:${m.groupValues[5]}"
}
