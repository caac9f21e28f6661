/*
 * Shows a list of job vacancies, lets the user apply to one with an optional cover letter, and
 * offers a form for publishing a new vacancy for an organization. VacanciesScreen keeps its list,
 * loading flag, search fields and dialog target in remembered Compose state. Its local load()
 * fills the list in one of two ways: from one organization's vacancies, or in search mode by
 * searching organizations and then fetching each one's vacancies in turn. The cards and the apply
 * dialog share the showApplyDialog id: a card's button sets it, and the dialog clears it.
 * CreateVacancyScreen checks the title, sends the trimmed form through TransportManager.api and
 * navigates back on success.
 */
package ru.calneria.app.ui.business

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Outside search mode the list loads by itself for orgId; in search mode nothing loads until the
 * search button is pressed. onCreateVacancy receives orgId and is reachable only through the
 * floating button, which appears when both it and orgId are non-null.
 */
@Composable
fun VacanciesScreen(
    orgId: String? = null, orgName: String = "", searchMode: Boolean = false, onBack: () -> Unit,
    onCreateVacancy: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each successful load replaces the whole list; results are never appended to earlier ones.
    var vacancies by remember { mutableStateOf<List<VacancyItem>>(emptyList()) }
    // In search mode nothing is loaded until the user starts a search
    var isLoading by remember { mutableStateOf(!searchMode) }
    var searchQuery by remember { mutableStateOf("") }
    var searchCity by remember { mutableStateOf("") }
    // Holds the id of the vacancy being applied to, and null means the dialog is closed; the same
    // string both opens the dialog and is what the apply request sends.
    var showApplyDialog by remember { mutableStateOf<String?>(null) }
    // Kept across dialog openings and cleared only after a successful application, so cancelling
    // the dialog keeps the draft.
    var coverLetter by remember { mutableStateOf("") }

    // Remembers the running load so the next call can cancel it; only the newest request then
    // writes to vacancies and isLoading.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    fun load() {
        // If search is pressed twice quickly, the first coroutine is cancelled here, and its catch
        // blocks rethrow through ensureActive. It therefore neither shows a toast nor clears
        // isLoading while the second load runs.
        loadJob?.cancel()
        loadJob = scope.launch {
            isLoading = true
            try {
                val api = TransportManager.api
                // Outside search mode, and also in search mode with a blank query, the
                // single-organization path runs with orgId, which may be null in search mode.
                if (!searchMode || searchQuery.isBlank()) {
                    val resp = api.getVacancies(orgId)
                    // A missing "vacancies" key gives an empty list rather than an error; an
                    // element that is not a JSON object makes jsonObject throw, and the outer
                    // catch reports it.
                    val list = (resp["vacancies"]?.jsonArray ?: JsonArray(emptyList())).map { e ->
                        val obj = e.jsonObject
                        // Returns null both for an absent key and for JSON null, so optional
                        // fields stay null and required ones fall back through elvis defaults.
                        fun str(key: String) = obj[key]?.jsonPrimitive?.contentOrNull
                        VacancyItem(
                            id = str("id") ?: "",
                            orgName = str("org_name") ?: orgName,
                            title = str("title") ?: "",
                            description = str("description"),
                            department = str("department"),
                            employmentType = str("employment_type"),
                            salaryRange = str("salary_range"),
                            requirements = str("requirements"),
                        )
                    }
                    vacancies = list
                } else {
                    // Search across all orgs via org search then get their vacancies
                    val orgsResp = if (searchQuery.isNotBlank()) {
                        // A blank city is sent as null, e.g. "" or "   " becomes null while any
                        // non-blank text is passed unchanged.
                        api.searchOrganizations(searchQuery, searchCity.ifBlank { null })
                    } else {
                        api.getVacancies(orgId)
                    }
                    // A response without "organizations" means no organizations, so the result is
                    // empty and the empty-state text shows.
                    val orgs = orgsResp["organizations"]?.jsonArray ?: JsonArray(emptyList())
                    val allVacancies = mutableListOf<VacancyItem>()
                    // Organizations are queried one after another, so the time a search takes
                    // grows with the number of matches.
                    for (orgElement in orgs) {
                        val org = orgElement.jsonObject
                        // An organization without an id is skipped entirely; a missing name
                        // becomes "", which hides the organization line on its cards.
                        val orgIdLocal = org["id"]?.jsonPrimitive?.contentOrNull ?: continue
                        val orgNameLocal = org["name"]?.jsonPrimitive?.contentOrNull ?: ""
                        // A failing organization is skipped, the others are still collected
                        try {
                            val vacResp = api.getVacancies(orgIdLocal)
                            // This continue leaves the try and moves to the next organization when
                            // a response has no vacancies array.
                            val vacs = vacResp["vacancies"]?.jsonArray ?: continue
                            for (vElement in vacs) {
                                val v = vElement.jsonObject
                                allVacancies.add(VacancyItem(
                                    id = v["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                    orgName = orgNameLocal,
                                    title = v["title"]?.jsonPrimitive?.contentOrNull ?: "",
                                    description = v["description"]?.jsonPrimitive?.contentOrNull,
                                    department = v["department"]?.jsonPrimitive?.contentOrNull,
                                    employmentType = v["employment_type"]?.jsonPrimitive?.contentOrNull,
                                    salaryRange = v["salary_range"]?.jsonPrimitive?.contentOrNull,
                                    requirements = v["requirements"]?.jsonPrimitive?.contentOrNull,
                                ))
                            }
                        } catch (e: Exception) { ensureActive() }
                    }
                    // Assigned only after every organization has been tried, so the results appear
                    // at once rather than growing while they load.
                    vacancies = allVacancies
                }
            } catch (e: Exception) {
                // Rethrows when the job was cancelled, so a superseded or abandoned load shows no
                // error toast.
                ensureActive()
                Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            // This runs after both success and a reported failure, so the spinner stops; a cancelled load skips it.
            // On failure, vacancies keeps whatever the previous load produced.
            isLoading = false
        }
    }

    // Keyed on orgId, so the load runs on entering composition and again whenever orgId changes;
    // in search mode the effect does nothing.
    LaunchedEffect(orgId) { if (!searchMode) load() }

    if (showApplyDialog != null) {
        // Tapping outside or pressing the dismiss button only closes the dialog; the text stays in
        // coverLetter for the next opening.
        AlertDialog(onDismissRequest = { showApplyDialog = null },
            confirmButton = { TextButton(onClick = {
                val vacancyId = showApplyDialog
                val letter = coverLetter
                scope.launch {
                    // vacancyId was copied before the dialog state is cleared below, so it is
                    // still non-null here even though showApplyDialog is already null when this
                    // coroutine runs. A failed request shows an error and reopens the dialog
                    // with the letter kept.
                    try {
                        TransportManager.api.applyForVacancy(vacancyId!!, letter)
                        // Cleared only on success, so the next application starts with an empty
                        // letter.
                        coverLetter = ""
                    } catch (e: Exception) {
                        ensureActive()
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                        // Setting the same id again recomposes the dialog, which shows the letter
                        // still held in coverLetter.
                        showApplyDialog = vacancyId
                    }
                }
                showApplyDialog = null
            }) { Text("Откликнуться") } },
            dismissButton = { TextButton(onClick = { showApplyDialog = null }) { Text("Отмена") } },
            title = { Text("Отклик на вакансию") },
            text = { OutlinedTextField(value = coverLetter, onValueChange = { coverLetter = it }, label = { Text("Сопроводительное письмо (необязательно)") }, maxLines = 5, modifier = Modifier.fillMaxWidth()) },
        )
    }

    Scaffold(topBar = { TopAppBar(
        title = { Text(if (searchMode) "Поиск вакансий" else orgName) },
        navigationIcon = { TextButton(onClick = onBack) { Text("←") } },
    ) }, floatingActionButton = {
        if (onCreateVacancy != null && orgId != null) {
            // orgId is smart-cast to non-null inside the surrounding check, so the callback always
            // receives a real id.
            FloatingActionButton(onClick = { onCreateVacancy(orgId) }) { Icon(Icons.Default.Add, "Новая вакансия") }
        }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (searchMode) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = searchQuery, onValueChange = { searchQuery = it },
                        placeholder = { Text("Поиск") }, singleLine = true, modifier = Modifier.weight(1f))
                    OutlinedTextField(value = searchCity, onValueChange = { searchCity = it },
                        placeholder = { Text("Город") }, singleLine = true, modifier = Modifier.weight(0.5f))
                    // Each press restarts load with the current query and city; with a blank query
                    // it takes the single-organization path instead of searching.
                    Button(onClick = { load() }) { Text("🔍") }
                }
            }

            // Because isLoading starts as !searchMode, search mode opens on the empty-state prompt
            // rather than a spinner.
            if (isLoading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (vacancies.isEmpty()) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // In search mode this prompt also shows after a search that found nothing, since
                // both cases leave the list empty.
                Text(if (searchMode) "Введите запрос" else "Нет вакансий", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // LazyColumn needs distinct keys; they come from vacancy ids, which default to ""
                // when the server omits them.
                items(vacancies, key = { it.id }) { vacancy ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                        Column(Modifier.padding(16.dp)) {
                            Text(vacancy.title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            if (vacancy.orgName.isNotBlank()) Text(vacancy.orgName, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.height(4.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // Department, employment type and salary each appear only when the
                                // server sent that field.
                                if (vacancy.department != null) Text("📁 ${vacancy.department}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                if (vacancy.employmentType != null) Text("💼 ${vacancy.employmentType}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                if (vacancy.salaryRange != null) Text("💰 ${vacancy.salaryRange}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            if (vacancy.description != null) {
                                Spacer(Modifier.height(4.dp))
                                // description is smart-cast from the null check above; long text
                                // is cut to three lines.
                                Text(vacancy.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3)
                            }
                            Spacer(Modifier.height(8.dp))
                            // Setting the id makes the apply dialog compose on the next
                            // recomposition.
                            Button(onClick = { showApplyDialog = vacancy.id }, modifier = Modifier.align(Alignment.End)) {
                                Text("Откликнуться", fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Form values live only while the screen is composed; nothing reaches the server until publishing
 * succeeds.
 */
@Composable
fun CreateVacancyScreen(orgId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var employmentType by remember { mutableStateOf("") }
    var requirements by remember { mutableStateOf("") }
    var salaryRange by remember { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(
        title = CreateVacancyScreenKt.lambda1,
        navigationIcon = { IconButton(onClick = onBack, content = CreateVacancyScreenKt.lambda2) },
    ) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda3, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda4, minLines = 3)
            OutlinedTextField(department, { department = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda5, singleLine = true)
            OutlinedTextField(employmentType, { employmentType = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda6, singleLine = true)
            OutlinedTextField(requirements, { requirements = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda7)
            OutlinedTextField(salaryRange, { salaryRange = it }, Modifier.fillMaxWidth(), label = CreateVacancyScreenKt.lambda8, singleLine = true)
            // A blank title is rejected before any request: "   " shows the toast and returns,
            // while "Manager" goes on to the request.
            Button(onClick = {
                if (title.isBlank()) {
                    Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                scope.launch {
                    try {
                        // The arguments are positional, so their order must match createVacancy's
                        // parameters. Each optional field is trimmed, and blank becomes null:
                        // department "  " is sent as null, while " IT " is sent as "IT".
                        TransportManager.api.createVacancy(
                            orgId, title.trim(), description.trim().ifBlank { null }, department.trim().ifBlank { null },
                            employmentType.trim().ifBlank { null }, requirements.trim().ifBlank { null },
                            salaryRange.trim().ifBlank { null },
                        )
                        Toast.makeText(context, "Вакансия опубликована", Toast.LENGTH_SHORT).show()
                        // Navigates back only after the request returns without throwing.
                        onBack()
                    } catch (e: Exception) {
                        // On failure the toast shows the message and the form keeps every field,
                        // so the user can retry.
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Опубликовать") }
        }
    }
}
