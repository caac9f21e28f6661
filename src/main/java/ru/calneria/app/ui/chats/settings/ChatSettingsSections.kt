/*
 * Building blocks for the chat settings screen: a helper that saves one setting key, toast
 * helpers, shared row layouts, and one section composable per setting or summary. Editable
 * sections keep a local copy of the incoming value in remember keyed on that value, update it at
 * once on user input and report the change through a callback, so the control moves immediately
 * and resets when a new value arrives. Summary sections fetch their data with produceState keyed
 * on the chat id and show a placeholder or nothing until it arrives. SettingsSection gives every
 * section the same title, padding and trailing divider.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo
import ru.calneria.app.data.api.PairedDto
import ru.calneria.app.ui.chats.admin.AdminLogTemplates

// ── Сохранение и сообщения ───────────────────────────────────────────────────

/** Одно поле настроек чата: `{key: value}` в update_chat_settings. */
internal suspend fun saveField(chatId: String, key: String, value: JsonElement) =
    ApiEndpoints.updateChatSettings(chatId, JsonObject(mapOf(key to value)))

internal fun showToast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

/**
 * On the JVM this extension takes the same Context and String parameters as the function above, so
 * it needs its own JVM name to avoid a signature clash.
 */
@JvmName("showToastOn")
internal fun Context.showToast(msg: String) = showToast(this, msg)

// ── Общий каркас раздела ─────────────────────────────────────────────────────

@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Title and content share one padded column; the divider follows outside it, so every section,
    // including the last, ends with a full-width line.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        content()
    }
    HorizontalDivider()
}

@Composable
private fun <T> RadioRows(options: List<Pair<T, String>>, selected: T, enabled: Boolean, onSelect: (T) -> Unit) {
    // Each option is a whole clickable row plus its radio, and both call onSelect with the same
    // value; tapping the option already selected calls it again.
    options.forEach { (value, label) ->
        Row(
            Modifier.fillMaxWidth().clickable(enabled = enabled) { onSelect(value) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = value == selected, onClick = { onSelect(value) }, enabled = enabled)
            Text(label)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IntChips(options: List<Int>, selected: Int, enabled: Boolean, onSelect: (Int) -> Unit, label: @Composable (Int) -> Unit) {
    // Chips wrap onto new lines when they do not fit. Selection is by equality, so a current value
    // missing from options, such as 45, leaves every chip unselected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { v ->
            FilterChip(selected = v == selected, onClick = { onSelect(v) }, enabled = enabled, label = { label(v) })
        }
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight pushes the switch to the end of the row whatever the text length.
        Text(text, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

// ── «Этот чат» ───────────────────────────────────────────────────────────────

@Composable
internal fun AvatarBasicsSection(
    chatId: String,
    name: String,
    description: String,
    avatarUrl: String,
    canEdit: Boolean,
    onAvatarUnavailable: () -> Unit,
    onNameChanged: (String) -> Unit,
    onDescriptionChanged: (String) -> Unit,
) {
    // Keyed on chatId and the incoming text: local edits survive recomposition but are replaced
    // when the server value changes or another chat is shown.
    var n by remember(chatId, name) { mutableStateOf(name) }
    var d by remember(chatId, description) { mutableStateOf(description) }
    SettingsSection("Аватар и описание") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (avatarUrl.isBlank()) "Аватар не задан" else "Аватар задан", Modifier.weight(1f))
            if (canEdit) TextButton(onClick = onAvatarUnavailable, content = editButtonLabel)
        }
        // Longer input is cut to 128 characters for the name and 1000 for the description rather
        // than rejected.
        OutlinedTextField(n, { n = it.take(128) }, Modifier.fillMaxWidth(), enabled = canEdit, label = chatTitleLabel, singleLine = true)
        OutlinedTextField(d, { d = it.take(1000) }, Modifier.fillMaxWidth(), enabled = canEdit, label = descriptionLabel)
        if (canEdit) {
            TextButton(
                onClick = {
                    if (n.trim() != name && n.isNotBlank()) onNameChanged(n.trim())
                    if (d != description) onDescriptionChanged(d)
                },
                content = saveButtonLabel,
            )
        }
    }
}

/**
 * Pairs of setting value and label in display order; the first element is what onChange receives.
 */
private val PRIVACY_MODES = listOf(
    "public" to "Открытый",
    "public_moderated" to "Открытый с одобрением заявок",
    "by_link" to "Только по ссылке",
    "private" to "Закрытый",
)

@Composable
internal fun PrivacySection(privacy: String, canEdit: Boolean, onChange: (String) -> Unit) {
    var v by remember(privacy) { mutableStateOf(privacy) }
    SettingsSection("Приватность") {
        // The local value moves before onChange is called, so the selection shows without waiting
        // for a new privacy value from the caller.
        RadioRows(PRIVACY_MODES, v, canEdit) { v = it; onChange(it) }
    }
}

@Composable
internal fun HistoryVisibilitySection(history: String, canEdit: Boolean, onChange: (String) -> Unit) {
    var v by remember(history) { mutableStateOf(history) }
    SettingsSection("Видимость истории") {
        RadioRows(listOf("all" to "Вся история", "since_join" to "С момента вступления"), v, canEdit) { v = it; onChange(it) }
    }
}

@Composable
internal fun SlowModeSection(slowMode: Int, canEdit: Boolean, onChange: (Int) -> Unit) {
    var v by remember(slowMode) { mutableStateOf(slowMode) }
    SettingsSection("Медленный режим, сек") {
        // Values are seconds, so 3600 is one hour; chip text comes from slowModeLabel.
        IntChips(listOf(0, 10, 30, 60, 300, 900, 3600), v, canEdit, { v = it; onChange(it) }) { slowModeLabel(it) }
    }
}

@Composable
internal fun EditWindowSection(editWindow: Int, canEdit: Boolean, onChange: (Int) -> Unit) {
    var v by remember(editWindow) { mutableStateOf(editWindow) }
    SettingsSection("Окно редактирования, сек") {
        // Values are seconds, up to 86400, one day; chips show the raw number.
        IntChips(listOf(0, 300, 900, 3600, 86400), v, canEdit, { v = it; onChange(it) }) { Text(it.toString()) }
    }
}

@Composable
internal fun CapsSection(capsFix: Boolean, canEdit: Boolean, onChange: (Boolean) -> Unit) {
    var v by remember(capsFix) { mutableStateOf(capsFix) }
    SettingsSection("Капс") {
        SwitchRow("Переводить КАПС в строчные", v, canEdit) { v = it; onChange(it) }
    }
}

@Composable
internal fun NicknamesSection(allowNick: Boolean, isOwner: Boolean, onChange: (Boolean) -> Unit) {
    var v by remember(allowNick) { mutableStateOf(allowNick) }
    SettingsSection("Ники в чате") {
        // Enabled by isOwner alone, unlike the other sections, which use canEdit.
        SwitchRow("Разрешить участникам ник в этом чате", v, isOwner) { v = it; onChange(it) }
    }
}

@Composable
internal fun LinksFilterSection(
    filter: String,
    domains: String,
    canEdit: Boolean,
    onFilterChange: (String) -> Unit,
    onDomainsChange: (String) -> Unit,
) {
    var v by remember(filter) { mutableStateOf(filter) }
    var d by remember(domains) { mutableStateOf(domains) }
    SettingsSection("Фильтр ссылок") {
        RadioRows(
            listOf("off" to "Выключен", "whitelist" to "Только разрешённые домены", "blacklist" to "Кроме запрещённых доменов"),
            v, canEdit,
        ) { v = it; onFilterChange(it) }
        // The domain list is shown only for whitelist or blacklist; while hidden, its local text
        // is kept.
        if (v != "off") {
            OutlinedTextField(d, { d = it }, Modifier.fillMaxWidth(), enabled = canEdit, label = domainsLabel)
            // Domains are saved only by this button, while a filter mode is reported as soon as it
            // is picked.
            if (canEdit) TextButton(onClick = { onDomainsChange(d) }, content = saveDomainsButtonLabel)
        }
    }
}

@Composable
internal fun FloodProtectionSection(
    enabled: Boolean,
    count: Int,
    windowSec: Int,
    muteHrs: Int,
    canEdit: Boolean,
    onChange: (key: String, value: JsonElement) -> Unit,
) {
    var on by remember(enabled) { mutableStateOf(enabled) }
    // Numbers are edited as text so a field can be empty mid-edit; each edit keeps only digits, so
    // '1a2' becomes '12'.
    var c by remember(count) { mutableStateOf(count.toString()) }
    var w by remember(windowSec) { mutableStateOf(windowSec.toString()) }
    var m by remember(muteHrs) { mutableStateOf(muteHrs.toString()) }
    SettingsSection("Защита от флуда") {
        // The switch is reported at once under its own key; the three numbers wait for the save
        // button.
        SwitchRow("Включена", on, canEdit) { on = it; onChange("flood_protection_enabled", JsonPrimitive(it)) }
        if (on) {
            val number = KeyboardOptions(keyboardType = KeyboardType.Number)
            OutlinedTextField(c, { c = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enabled = canEdit, label = { Text("Сообщений") }, keyboardOptions = number, singleLine = true)
            OutlinedTextField(w, { w = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enabled = canEdit, label = { Text("За секунд") }, keyboardOptions = number, singleLine = true)
            OutlinedTextField(m, { m = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enabled = canEdit, label = { Text("Мут, часов") }, keyboardOptions = number, singleLine = true)
            if (canEdit) {
                TextButton(
                    onClick = {
                        c.toIntOrNull()?.let { onChange("flood_protection_count", JsonPrimitive(it)) }
                        w.toIntOrNull()?.let { onChange("flood_protection_window_seconds", JsonPrimitive(it)) }
                        m.toIntOrNull()?.let { onChange("flood_protection_mute_hours", JsonPrimitive(it)) }
                    },
                    content = saveButtonLabel,
                )
            }
        }
    }
}

@Composable
internal fun NewbieRestrictionSection(newbieMin: Int, canEdit: Boolean, onChange: (Int) -> Unit) {
    var v by remember(newbieMin) { mutableStateOf(newbieMin) }
    SettingsSection("Ограничение новичков, мин") {
        // Values are minutes; 1440 is 24 hours.
        IntChips(listOf(0, 10, 60, 1440), v, canEdit, { v = it; onChange(it) }) { Text(it.toString()) }
    }
}

@Composable
internal fun PrivateVisibilitySection(pairedChatId: String, mainChatId: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Roles of the main chat are fetched once per mainChatId; a failed fetch leaves an empty list,
    // so no rows are drawn.
    val roles by produceState(emptyList<ChatRoleInfo>(), mainChatId) {
        value = runCatching { fetchChatRoles(mainChatId) }.getOrDefault(emptyList())
    }
    // Starts empty and is filled by the effect below; if that request fails, every box stays
    // unchecked.
    val selected = remember(pairedChatId) { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(pairedChatId) {
        runCatching { ApiEndpoints.pairedGetVisibilityRoles(pairedChatId) }.onSuccess { selected.value = it.toSet() }
    }
    SettingsSection("Кто видит этот приватный чат") {
        roles.forEach { role ->
            val isSel = role.roleId in selected.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The box flips at once by writing the new set. The save then runs in a coroutine
                // and gets the new set, the prior checked state, the role and the state holder
                // itself.
                Checkbox(checked = isSel, onCheckedChange = {
                    val next = if (isSel) selected.value - role.roleId else selected.value + role.roleId
                    selected.value = next
                    scope.launch { privateVisibilitySave(pairedChatId, next, context, isSel, role, selected) }
                })
                privateVisibilityRoleLabel(role)
            }
        }
    }
}

@Composable
internal fun MembersSection(chatId: String, paired: List<PairedDto>) {
    val members by produceState<List<JsonObject>?>(null, chatId) {
        // Expects a 'members' array; a failed request or a different shape yields null, so the
        // title keeps showing '…'. Entries that are not objects are dropped.
        value = runCatching { fetchChatMembers(chatId)["members"] as? kotlinx.serialization.json.JsonArray }
            .getOrNull()?.mapNotNull { it as? JsonObject }
    }
    SettingsSection("Участники (${members?.size ?: "…"})") {
        members?.forEach { m ->
            val name = m["display_name"]?.jsonPrimitive?.contentOrNull ?: m["user_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val nick = m["per_chat_nickname"]?.jsonPrimitive?.contentOrNull
            Text(if (nick.isNullOrBlank()) name else "$name ($nick)", style = MaterialTheme.typography.bodyMedium)
        }
        if (paired.isNotEmpty()) {
            Text("Парных чатов в связке: ${paired.size}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun OwnershipSection(
    chatId: String,
    isOwner: Boolean,
    chatInfo: JsonObject?,
    onTransferOwnership: () -> Unit,
    onLeave14dOwned: () -> Unit,
) {
    // Non-owners get nothing at all, not even the section divider.
    if (!isOwner) return
    SettingsSection("Владение") {
        OutlinedButton(onClick = onTransferOwnership, content = transferOwnershipButtonLabel)
        OutlinedButton(onClick = onLeave14dOwned, content = leaveChatButtonLabel)
    }
}

// ── «Связка» ─────────────────────────────────────────────────────────────────

@Composable
internal fun RolesSummarySection(chatId: String, onOpenRoleEditor: (String) -> Unit) {
    // Null until loaded, so no roles are listed; each row shows the title and falls back to name
    // when the title is null.
    val roles by produceState<List<ChatRoleInfo>?>(null, chatId) { value = rolesSummaryLoad(chatId) }
    SettingsSection("Роли") {
        roles?.forEach { r ->
            Text(r.title ?: r.name, Modifier.fillMaxWidth().clickable { onOpenRoleEditor(r.roleId) }.padding(vertical = 6.dp))
        }
        // Пустой id — создание новой роли.
        TextButton(onClick = { onOpenRoleEditor("") }, content = createRoleButtonContent)
    }
}

@Composable
internal fun AdminLogSummarySection(chatId: String, onOpenAdminLogFull: () -> Unit) {
    val entries by produceState<List<JsonObject>?>(null, chatId) { value = AdminLogSummaryLoader(chatId).load() }
    SettingsSection("Журнал действий") {
        entries?.forEach { e ->
            fun f(k: String) = e[k]?.jsonPrimitive?.contentOrNull
            Text(AdminLogTemplates.render(f("action").orEmpty(), f("actor_name"), f("target_name"), e["payload"]), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onOpenAdminLogFull, content = openFullLogButtonLabel)
    }
}

@Composable
internal fun BansMutesSummarySection(chatId: String, onOpenBansFull: () -> Unit, onOpenMutesFull: () -> Unit) {
    // The two counts load independently, and each shows a dash until it arrives or when it is
    // null.
    val bans by produceState<Int?>(null, chatId) { value = BansCounter(chatId).count() }
    val mutes by produceState<Int?>(null, chatId) { value = MutesCounter(chatId).count() }
    SettingsSection("Баны и муты") {
        Text("Забанено: ${bans ?: "—"}")
        TextButton(onClick = onOpenBansFull, content = openBansButtonLabel)
        Text("Заглушено: ${mutes ?: "—"}")
        TextButton(onClick = onOpenMutesFull, content = openMutesButtonLabel)
    }
}

@Composable
internal fun InviteLinksSummarySection(chatId: String, onOpenInviteLinksFull: () -> Unit, onOpenJoinRequestsFull: () -> Unit) {
    val links by produceState<List<JsonObject>?>(null, chatId) { value = fetchInviteLinks(chatId) }
    // Until they load, pending requests reach the button label as an empty list.
    val requests by produceState<List<JsonObject>?>(null, chatId) { value = fetchPendingJoinRequests(chatId) }
    SettingsSection("Ссылки-приглашения") {
        Text("Ссылок: ${links?.size ?: "—"}")
        TextButton(onClick = onOpenInviteLinksFull, content = openFullScreenButtonLabel)
        Text("Заявки на вступление", style = MaterialTheme.typography.titleSmall)
        TextButton(onClick = onOpenJoinRequestsFull) { OpenFullScreenLabel(requests.orEmpty()) }
    }
}

@Composable
internal fun PairedChatsSummarySection(paired: List<PairedDto>, onSelectPaired: (String) -> Unit, onCreatePaired: () -> Unit) {
    SettingsSection("Парные чаты") {
        paired.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Private paired chats get a lock prefix; a blank name is replaced by a fixed
                // placeholder.
                Text((if (p.isPrivate) "🔒 " else "") + p.name.ifBlank { "Без названия" }, Modifier.weight(1f))
                IconButton(onClick = { onSelectPaired(p.pairedChatId) }, content = settingsIcon)
            }
        }
        TextButton(onClick = onCreatePaired, content = attachPairButtonContent)
    }
}
