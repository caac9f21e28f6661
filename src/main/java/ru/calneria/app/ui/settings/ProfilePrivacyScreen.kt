/*
 * Renders a settings screen that loads the user's per-field profile visibility, a
 * search-visibility flag and a global typing-indicator flag from TransportManager.api, and lets
 * the user change each one. One launched effect fetches the field list, allowed levels and current
 * choices first, then the two flags in separate try blocks, so a failure in one step does not stop
 * the others. Every edit is optimistic: local state changes at once, a coroutine sends the change,
 * and on any exception the earlier value is restored. Only a failed field-list load shows an error
 * message; flag failures fall back silently.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Per-field visibility control: choose which group of viewers can see
 * each profile field.
 *
 * Default for every field is `public` (visible to all).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePrivacyScreen(onBack: () -> Unit) {
    // Scope tied to this composition, used by the switch and menu handlers to run the suspending
    // API calls.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Field keys in server order; this decides which rows are drawn and in what order.
    var fields by remember { mutableStateOf<List<String>>(emptyList()) }
    // Levels offered in every dropdown, taken as sent by the server rather than from levelLabels.
    var level by remember { mutableStateOf<List<String>>(emptyList()) }
    // Chosen level per field key; a key missing here is displayed as "public".
    var current by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Whether the profile can be found through search.
    var searchable by remember { mutableStateOf(false) }
    // Defaults to true and stays true if the fetch fails or the server omits the value.
    var showTypingGlobal by remember { mutableStateOf(true) }

    // The Unit key means this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val obj = TransportManager.api.getMyFieldPrivacy()
            // mapNotNull drops JSON nulls, so ["phone", null] yields ["phone"]. An element that is
            // not a primitive makes jsonPrimitive throw, and the catch below turns that into the
            // error text.
            fields = obj["fields"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
            level = obj["levels"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
            // A null level for a key is stored as "public"; for example
            // {"phone":"private","about":null} becomes phone→private, about→public.
            current = obj["field_privacy"]?.jsonObject?.entries?.associate { (k, v) ->
                k to (v.jsonPrimitive.contentOrNull ?: "public")
            } ?: emptyMap()
        } catch (e: Exception) {
            // Any parse or network failure here replaces the whole field list with this message.
            error = e.message ?: e.toString()
        } finally {
            // Runs on success and failure alike, so the spinner always gives way to either the
            // list or the error.
            isLoading = false
        }
        // True ⇒ visible in search, false ⇒ hidden from search.
        try { searchable = TransportManager.api.getSearchable() } catch (_: Exception) { }
        // The typing flag is fetched even if both earlier steps failed.
        try {
            val obj = TransportManager.api.getShowTyping(null)
            // Only a JSON boolean under "global" counts; a missing key or a string such as "false"
            // leaves the value at true.
            showTypingGlobal = obj["global"]?.jsonPrimitive?.booleanOrNull ?: true
        } catch (_: Exception) { /* default true */ }
    }
    // Display names for known field keys; any key not listed here is shown as its raw string.
    val labels: Map<String, String> = mapOf(
        "first_name" to "Имя", "last_name" to "Фамилия", "patronymic" to "Отчество",
        "about" to "О себе", "phone" to "Телефон", "country" to "Страна",
        "birth_date" to "Дата рождения", "gender" to "Пол",
        "status_text" to "Статус", "avatar_id" to "Аватар",
    )
    // Display names for known levels; an unknown level from the server appears verbatim both in
    // the field and in the menu.
    val levelLabels: Map<String, String> = mapOf(
        "public" to "🌍 Всем", "contacts" to "👥 Контактам",
        "friends" to "⭐ Друзьям", "private" to "🔒 Никому",
    )
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Приватность профиля") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // ── Searchable toggle ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Видимость в поиске", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Когда выключено, другие пользователи не смогут найти ваш " +
                            "профиль через поиск, даже если знают часть имени.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Optimistic toggle: prev captures the value before the change, so if
                // setSearchable throws, the switch returns to where it was. Example: false→true,
                // request fails, switch shows false again.
                Switch(
                    checked = searchable,
                    onCheckedChange = { newValue ->
                        val prev = searchable
                        searchable = newValue
                        scope.launch {
                            try {
                                TransportManager.api.setSearchable(newValue)
                            } catch (e: Exception) {
                                // The failure is not reported to the user; the reverted switch is
                                // the only sign.
                                searchable = prev
                            }
                        }
                    },
                )
            }
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Text(
                "Кто видит каждое поле в моём профиле. Email скрыт всегда. " +
                    "Применяется ко всем платформам.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Only the field rows wait on isLoading; the two switches are usable at once and can
            // show their defaults until their own fetch ends.
            when {
                isLoading -> CircularProgressIndicator()
                error != null -> Text("Ошибка: $error", color = MaterialTheme.colorScheme.error)
                else -> fields.forEach { f ->
                    val cur = current[f] ?: "public"
                    // Keyed by f so each field row keeps its own open/closed state, and the state
                    // resets if a different field lands in this position.
                    var expanded by remember(f) { mutableStateOf(false) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = labels[f] ?: f,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // onExpandedChange ignores the value it is given and simply flips
                        // expanded.
                        ExposedDropdownMenuBox(
                            expanded = expanded,
                            onExpandedChange = { expanded = !expanded },
                            modifier = Modifier.width(180.dp),
                        ) {
                            // Read-only with a no-op onValueChange, so it only shows the current
                            // level and serves as the menu anchor.
                            OutlinedTextField(
                                value = levelLabels[cur] ?: cur,
                                onValueChange = {},
                                readOnly = true,
                                modifier = Modifier.menuAnchor(),
                                singleLine = true,
                            )
                            ExposedDropdownMenu(
                                expanded = expanded,
                                onDismissRequest = { expanded = false },
                            ) {
                                // Every field offers the same level list.
                                level.forEach { lvl ->
                                    DropdownMenuItem(
                                        text = { Text(levelLabels[lvl] ?: lvl) },
                                        onClick = {
                                            expanded = false
                                            if (lvl != cur) {
                                                // A new map is built rather than changing the old
                                                // one, so assigning it to current is a state change
                                                // Compose sees and the row recomposes.
                                                val next = current.toMutableMap().apply {
                                                    put(f, lvl)
                                                }
                                                current = next
                                                // Picking the level already set skips this call
                                                // entirely.
                                                scope.launch {
                                                    try {
                                                        TransportManager.api.setFieldPrivacy(f, lvl)
                                                    } catch (e: Exception) {
                                                        // Revert local state on failure so the UI
                                                        // doesn't lie about what the server has.
                                                        current = current.toMutableMap().apply {
                                                            // The revert starts from current as it is when the
                                                            // failure happens, so only field f goes back to cur.
                                                            // Changes made to other fields while this request
                                                            // was in flight are kept.
                                                            put(f, cur)
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // ── Мастер-выключатель индикатора «печатает...» ──
            // Перекрывает per-chat настройки.
            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Показывать, что я печатаю", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Когда выключено — никто и нигде не увидит ваш индикатор " +
                            "«печатает...». Перекрывает любые per-chat настройки.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Same optimistic pattern as the search switch: set at once, send, and restore
                // prev if setShowTypingGlobal throws.
                Switch(
                    checked = showTypingGlobal,
                    onCheckedChange = { newValue ->
                        val prev = showTypingGlobal
                        showTypingGlobal = newValue
                        scope.launch {
                            try {
                                TransportManager.api.setShowTypingGlobal(newValue)
                            } catch (e: Exception) {
                                showTypingGlobal = prev
                            }
                        }
                    },
                )
            }
        }
    }
}
