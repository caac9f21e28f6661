/*
 * Shows an organization's document audit log as a filterable, paged list and exports it to a CSV
 * file. The four filter texts live in Compose state and go to DocLogViewModel through applyFilters
 * after every edit, with dates turned into timestamps by toIsoOrNull; events, loading, done and
 * error come back from the model as collected state. The CSV button runs exportOrgCsv in the
 * screen's coroutine scope, which pulls pages from TransportManager.api on the IO dispatcher,
 * joins them after a header and writes one file.
 */
package ru.calneria.app.ui.docs

import android.content.Context
import android.os.Environment

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager

/**
 * Аудит документов организации. Фильтры по action/actor/дате,
 * подгрузка страниц, экспорт CSV.
 */
@Composable
fun OrgDocsAuditScreen(
    orgId: String,
    onBack: () -> Unit,
    model: DocLogViewModel = viewModel(),
) {
    val events by model.events.collectAsState()
    val loading by model.loading.collectAsState()
    val done by model.done.collectAsState()
    val error by model.error.collectAsState()

    // remember keeps these filter texts across recompositions, but they reset when the screen
    // leaves composition.
    var actionFilter by remember { mutableStateOf("") }
    var actorFilter by remember { mutableStateOf("") }
    var fromFilter by remember { mutableStateOf("") }
    var toFilter by remember { mutableStateOf("") }
    var exporting by remember { mutableStateOf(false) }
    var exportMsg by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Runs after every keystroke, so a partial date counts as absent: typing "2026-0" sends a null
    // lower bound, and only a full "2026-01-05" becomes "2026-01-05T00:00:00". The end date gets
    // 23:59:59 so that whole day is included.
    fun applyFilters() {
        val fromIso = fromFilter.toIsoOrNull("00:00:00")
        val toIso = toFilter.toIsoOrNull("23:59:59")
        model.setFilter(actionFilter, actorFilter, fromIso, toIso)
    }

    // Keyed on orgId, so loadOrg runs on first composition and again only when a different
    // organization is shown, not on every recomposition.
    LaunchedEffect(orgId) { model.loadOrg(orgId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Аудит документов") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } },
                actions = {
                    IconButton(onClick = {
                        if (!exporting) {
                            // Set before launching so taps made while an export runs are ignored;
                            // the finally block clears it after both success and failure.
                            exporting = true
                            scope.launch {
                                try {
                                    // Only the date range reaches the export; the action and actor
                                    // filters are not passed. takeIf turns a blank or incomplete
                                    // date into null, and the raw YYYY-MM-DD text is sent because
                                    // exportOrgCsv adds the time suffix itself.
                                    val path = exportOrgCsv(
                                        context,
                                        orgId,
                                        fromFilter.takeIf { it.toIsoOrNull("00:00:00") != null },
                                        toFilter.takeIf { it.toIsoOrNull("23:59:59") != null },
                                    )
                                    exportMsg = "Сохранено: $path"
                                } catch (e: Throwable) {
                                    // Any throwable, such as a network or file error, becomes a
                                    // message shown above the list instead of escaping the
                                    // coroutine.
                                    exportMsg = "Ошибка: ${e.message}"
                                } finally {
                                    exporting = false
                                }
                            }
                        }
                    }) { Text("CSV") }
                },
            )
        },
    ) { padding: PaddingValues ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 12.dp)
                .fillMaxSize(),
        ) {
            ActionFilterDropdown(
                value = actionFilter,
                onChange = { actionFilter = it; applyFilters() },
            )
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = fromFilter, onValueChange = { fromFilter = it; applyFilters() },
                    modifier = Modifier.weight(1f),
                    label = { Text("От YYYY-MM-DD") },
                    placeholder = { Text("2026-01-01") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = toFilter, onValueChange = { toFilter = it; applyFilters() },
                    modifier = Modifier.weight(1f),
                    label = { Text("До YYYY-MM-DD") },
                    placeholder = { Text("2026-12-31") },
                    singleLine = true,
                )
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = actorFilter, onValueChange = { actorFilter = it; applyFilters() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Actor (точное совпадение actor_key)") },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            error?.let {
                Text("Ошибка: $it", color = MaterialTheme.colorScheme.error)
            }
            exportMsg?.let { msg ->
                Text(msg, style = MaterialTheme.typography.labelSmall)
            }

            LazyColumn(modifier = Modifier.weight(1f)) {
                // Rows are keyed by id, so ids must be unique within events; LazyColumn rejects
                // duplicate keys.
                items(events, key = { it.id }) { e ->
                    DocLogRow(e)
                    HorizontalDivider()
                }
                // Footer: while more pages remain it shows a spinner during a load or a button
                // asking the model for the next page; once done with no events and no load
                // running, it shows the empty-period message.
                item {
                    if (!done) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (loading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            else TextButton(onClick = { model.loadMore() }) { Text("Загрузить ещё") }
                        }
                    } else if (events.isEmpty() && !loading) {
                        Text(
                            "Нет событий за выбранный период.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns null for blank text or anything not shaped as four, two and two digits. Digits are not
 * range-checked, so "2026-13-45" passes and becomes "2026-13-45T00:00:00".
 */
private fun String.toIsoOrNull(suffix: String): String? {
    if (isBlank()) return null
    // ожидаем YYYY-MM-DD
    if (!matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
    return "${this}T$suffix"
}

/**
 * Загружает события организации постранично (через next_before, не более
 * 1000 страниц) и сохраняет CSV в Downloads каталога приложения либо,
 * если он недоступен, во внутренние файлы. Возвращает путь к файлу.
 */
internal suspend fun exportOrgCsv(
    context: Context,
    orgId: String,
    from: String?,
    to: String?,
): String = withContext(Dispatchers.IO) {
    val api = TransportManager.api
    val headerJson = api.docsLogExportCsvHeader()
    // A missing or null header yields an empty string, and the file then begins directly with the
    // first chunk.
    val headerStr = headerJson["header"]?.jsonPrimitive?.contentOrNull ?: ""
    val builder = StringBuilder()
    builder.append(headerStr)
    // This date suffixing is done here, not through toIsoOrNull, so the text given is sent
    // without a format check here; the screen passes only dates that toIsoOrNull accepts.
    var page = api.docsLogExportCsv(
        orgId = orgId,
        from = from?.let { "${it}T00:00:00" },
        to = to?.let { "${it}T23:59:59" },
        before = null,
        limit = 1000,
    )
    // Counts requests made: the first call is page 1, and the check below stops the loop before a
    // 1001st request, so at most 1000 × 1000 rows are asked for.
    var pages = 1
    while (true) {
        val chunk = page["csv"]?.jsonPrimitive?.contentOrNull ?: ""
        builder.append(chunk)
        // Read as primitive text, so a JSON true and the string "true" both end the loop; a
        // missing flag falls through to the cursor check.
        val doneFlag = page["done"]?.jsonPrimitive?.contentOrNull == "true"
        if (doneFlag) break
        val next = page["next_before"]?.jsonPrimitive?.contentOrNull
        // A missing or blank next_before means there is no page to continue from, so the loop ends
        // even without a done flag.
        if (next.isNullOrBlank() || pages >= 1000) break
        pages++
        page = api.docsLogExportCsv(
            orgId = orgId,
            from = from?.let { "${it}T00:00:00" },
            to = to?.let { "${it}T23:59:59" },
            before = next,
            limit = 1000,
        )
    }
    // Locale.ROOT keeps the date in ASCII digits whatever the device locale. Exports made the same
    // day for the same organization share one name, and writeText replaces the earlier file.
    val dateTag = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
    // getExternalFilesDir returns null when shared storage is unavailable, and the app-private
    // filesDir is used instead.
    val baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
    val file = File(baseDir, "docs-audit-$orgId-$dateTag.csv")
    file.writeText(builder.toString(), Charsets.UTF_8)
    // The absolute path is the function's result, which the screen shows in its "Сохранено"
    // message.
    file.absolutePath
}
