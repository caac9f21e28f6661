/*
 * Shows the user's organizations in a list fetched from the transport API, and lets each one
 * expand into a fixed menu of sections. The JSON response is parsed into OrgItem values and kept
 * in remembered state alongside loading, error and expansion flags. The Scaffold body shows
 * exactly one of four views chosen from those flags: spinner, error with retry, empty state, or
 * the list. The screen does no navigation itself: creating an organization, opening invitations
 * and picking a section are all passed to the caller's callbacks. Retrying increments a counter
 * that restarts the load.
 */
package ru.calneria.app.ui.business

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Shared menu shown under every expanded organization, in this order. A click passes the entry's
 * key, not its label, to onOrgSection, so renaming a key changes what the caller receives, while
 * label and emoji are only displayed.
 */
internal val SECTIONS = listOf(
    SectionItem("directory", "Справочник", "📋"),
    SectionItem("docs", "Документы", "📄"),
    SectionItem("docs_audit", "Аудит документов", "🧾"),
    SectionItem("announcements", "Объявления", "📢"),
    SectionItem("tasks", "Задачи", "✅"),
    SectionItem("vacancies", "Вакансии", "💼"),
    SectionItem("applications", "Отклики", "📩"),
    SectionItem("staff", "Сотрудники", "👥"),
    SectionItem("departments", "Структура компании", "🏢"),
    SectionItem("roles", "Роли и права", "🔑"),
    SectionItem("work_calendar", "Рабочий календарь", "🕒"),
    SectionItem("requests", "Заявки", "📝"),
    SectionItem("requests_v3", "Заявки: исполнение", "🗂"),
    SectionItem("overview", "Режим обзора", "👁"),
    // Модерация организаций всего сервиса — для тех, кому роль даёт права группы org_moderation.
    SectionItem("org_moderation", "Модерация", "🛡"),
    SectionItem("security", "Безопасность", "🔒"),
    SectionItem("settings", "Настройки", "⚙"),
)

/**
 * All three callbacks default to no-ops, so a caller that omits one gets a button or row that does
 * nothing when tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessScreen(
    onCreateOrg: () -> Unit = {},
    onOrgSection: (orgId: String, section: String, orgName: String) -> Unit = { _, _, _ -> },
    onOpenInvites: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Holds the last successfully parsed list. A failed load does not clear it, but the error
    // branch is checked before the list, so the old list stays hidden until a later load succeeds.
    var orgs by remember { mutableStateOf<List<OrgItem>>(emptyList()) }
    // Starts true so that the first frame shows the spinner instead of briefly showing the empty
    // state before any response has arrived.
    var isLoading by remember { mutableStateOf(true) }
    // Id of the single organization whose section menu is open, or null when all are collapsed.
    // Because it stores one id rather than a flag per row, opening one row closes any other.
    var expandedOrg by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // Only changes to this value matter: the retry button increments it, which restarts the
    // LaunchedEffect below.
    var reloadKey by remember { mutableStateOf(0) }

    // Keyed on reloadKey, this loads when the screen enters composition and again on retry.
    // Recompositions do not refetch.
    LaunchedEffect(reloadKey) {
        scope.launch {
            // Both flags are reset before the request, so a retry shows the spinner instead of the
            // previous error while the request is running.
            isLoading = true
            loadError = false
            try {
                val json = TransportManager.api.getMyOrganizations()
                // A response without an "organizations" key counts as an empty list and leads to
                // the empty state, not an error. A value there that is not an array makes
                // jsonArray throw, which ends in the error state.
                val orgsList = (json["organizations"]?.jsonArray ?: JsonArray(emptyList()))
                    .map { orgJson ->
                        val obj = orgJson.jsonObject
                        // Returns null when the key is missing or holds JSON null. An object or
                        // array under the key makes jsonPrimitive throw, and that fails the whole
                        // load rather than just this organization.
                        fun orgField(name: String): String? =
                            obj[name]?.jsonPrimitive?.contentOrNull
                        // id and name fall back to an empty string, while the other fields stay
                        // null so the row can leave them out. For example,
                        // {"id":"7","name":"Ромашка"} yields form, inn, logoLetter and role all
                        // null.
                        OrgItem(
                            id = orgField("id").orEmpty(),
                            name = orgField("name").orEmpty(),
                            form = orgField("legal_form"),
                            inn = orgField("inn"),
                            logoLetter = orgField("alt_name"),
                            role = orgField("my_role"),
                        )
                    }
                // Assigned only after every element has been parsed, so an exception partway
                // through leaves the previous list untouched.
                orgs = orgsList
            } catch (_: Exception) {
                loadError = true
            }
            // Reached both after success and after a caught exception, so a handled failure always
            // takes down the spinner.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мой бизнес", fontWeight = FontWeight.Bold) }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreateOrg) {
                Icon(Icons.Default.Add, contentDescription = "Создать организацию")
            }
        }
    ) { padding ->
        if (isLoading) {
            // The branches are checked in this order, so loading hides everything else, and an
            // error hides both the empty state and any list kept from an earlier load.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (loadError) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Не удалось загрузить организации", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Increments reloadKey, which reruns the load effect above.
                    Button(onClick = { reloadKey++ }) { Text("Повторить") }
                }
            }
        } else if (orgs.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Default.Business, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f))
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Нет организаций", style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(onClick = onCreateOrg) { Text("Создать организацию") }
                    TextButton(onClick = onOpenInvites) { Text("Приглашения в организации") }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // With zero organizations the invitations are reached from the empty state.
                item {
                    // The invitations entry is always the first item, above every organization
                    // row.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenInvites).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.MailOutline, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text("Приглашения в организации", fontWeight = FontWeight.Bold)
                    }
                }
                // Rows are keyed by organization id so that Compose keeps each row's state with
                // its organization when the list is replaced.
                items(orgs, key = { it.id }) { org ->
                    val isExpanded = expandedOrg == org.id
                    Column {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { expandedOrg = if (isExpanded) null else org.id }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                color = MaterialTheme.colorScheme.primary,
                                shape = MaterialTheme.shapes.medium,
                                modifier = Modifier.size(44.dp)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // Shows the first character of alt_name. "Calneria" gives "C",
                                    // and an empty string gives "?". A missing alt_name gives an
                                    // empty tile, because null skips ifEmpty and orEmpty then
                                    // turns it into "".
                                    Text(org.logoLetter?.take(1)?.ifEmpty { "?" }.orEmpty(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                                }
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(org.name, fontWeight = FontWeight.Bold)
                                // The form and role lines appear only when the server sent those
                                // fields; otherwise the name sits alone in the column.
                                org.form?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                org.role?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
                            }
                            Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
                        }
                        // Only the row whose id equals expandedOrg renders its menu, and the menu
                        // animates in and out as that id changes.
                        AnimatedVisibility(visible = isExpanded) {
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                // The full SECTIONS list is rendered for each organization, in
                                // list order; nothing on this screen filters it by role.
                                SECTIONS.forEach { section ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { onOrgSection(org.id, section.key, org.name) }
                                            .padding(horizontal = 56.dp, vertical = 10.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(section.emoji, fontSize = 18.sp)
                                        Spacer(modifier = Modifier.width(12.dp))
                                        Text(section.label, style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                            }
                        }
                        // One divider follows each organization, below its section menu when that
                        // menu is open.
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
            }
        }
    }
}
