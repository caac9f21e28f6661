/*
 * Renders a screen with a form for creating a resume and, below it, the list of existing resumes.
 * The form fields, the loaded list, the loading flag and the id awaiting deletion are remembered
 * states owned by ResumeScreen. They are passed by reference into the helper functions, which
 * update them from coroutines. Creating a resume posts the form through TransportManager.api, then
 * clears the fields and reloads the list via loadResumes. Deleting goes through a confirmation
 * dialog first, and the list is also loaded once when the screen enters composition.
 */
package ru.calneria.app.ui.business

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Мои резюме: форма нового резюме и список; долгое нажатие на карточку удаляет резюме. */
@Composable
fun ResumeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val resumes = remember { mutableStateOf<List<ResumeItem>>(emptyList()) }
    // Holds the id of the resume awaiting confirmation; null means no dialog is shown, and any
    // non-null value opens the AlertDialog below.
    val showDeleteDialog = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val experience = remember { mutableStateOf("") }
    val skills = remember { mutableStateOf("") }
    val education = remember { mutableStateOf("") }
    val portfolioUrl = remember { mutableStateOf("") }
    val salaryExpectation = remember { mutableStateOf("") }
    // Keyed on Unit, so the initial load runs once per entry into composition rather than on each
    // recomposition; loadResumes itself starts a new coroutine in scope.
    LaunchedEffect(Unit) { loadResumes(scope, isLoading, resumes) }

    // Confirming clears the pending id before launching deletion, so the dialog closes at once
    // instead of staying open while the request runs.
    showDeleteDialog.value?.let { id ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = null },
            title = { Text("Удалить резюме?") },
            confirmButton = { TextButton(onClick = {
                showDeleteDialog.value = null
                scope.launch { deleteResumeAndReload(id, context, scope, isLoading, resumes) }
            }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = null }) { Text("Отмена") } },
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Резюме") }, navigationIcon = { ResumeScreenBackButton(onBack) }) }) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                // Each pair binds one form state to its label, so the six text fields are drawn in
                // this order from a single loop.
                listOf(
                    title to "Название *", experience to "Опыт", skills to "Навыки", education to "Образование",
                    portfolioUrl to "Портфолио (ссылка)", salaryExpectation to "Ожидаемая зарплата",
                ).forEach { (state, label) ->
                    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
                }
                Button(onClick = {
                    if (title.value.isBlank()) {
                        android.widget.Toast.makeText(context, "Введите название", android.widget.Toast.LENGTH_SHORT).show()
                    } else scope.launch {
                        submitResume(context, title, experience, skills, education, portfolioUrl, salaryExpectation, scope, isLoading, resumes)
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Создать резюме") }
            }
            // The empty-list message appears only after loading ends, so it does not flash while
            // the first request is in flight.
            if (!isLoading.value && resumes.value.isEmpty()) {
                item { Text("Резюме пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            val items = resumes.value
            // Rows are keyed by resume id so Compose keeps each row's state tied to its resume
            // when the list is replaced; row content comes from ResumeListItem, which receives the
            // whole list and the delete-dialog state.
            items(items.size, key = { items[it].id }, itemContent = { ResumeListItem(items, showDeleteDialog)(this, it) })
        }
    }
}

@Composable
fun ResumeScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Default.ArrowBack, "Back")
    }
}

/**
 * Sends the current form values, turning blank optional fields into null rather than empty
 * strings; for example, a skills field holding only spaces is sent as null. On success it shows a
 * toast, clears all six fields and reloads the list; any exception only shows its message in a
 * toast and leaves the form as typed.
 */
private suspend fun submitResume(
    context: Context, title: MutableState<String>, experience: MutableState<String>,
    skills: MutableState<String>, education: MutableState<String>,
    portfolioUrl: MutableState<String>, salaryExpectation: MutableState<String>,
    scope: CoroutineScope, isLoading: MutableState<Boolean>,
    resumes: MutableState<List<ResumeItem>>
) {
    try {
        TransportManager.api.createResume(
            title = title.value,
            experience = experience.value.ifBlank { null },
            skills = skills.value.ifBlank { null },
            education = education.value.ifBlank { null },
            portfolioUrl = portfolioUrl.value.ifBlank { null },
            salaryExpectation = salaryExpectation.value.ifBlank { null }
        )
        android.widget.Toast.makeText(context, "Резюме создано", android.widget.Toast.LENGTH_SHORT).show()
        clearForm(title, experience, skills, education, portfolioUrl, salaryExpectation)
        loadResumes(scope, isLoading, resumes)
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/** Загружает мои резюме; при ошибке остаётся прежний список. */
internal fun loadResumes(scope: CoroutineScope, isLoading: MutableState<Boolean>, resumes: MutableState<List<ResumeItem>>) {
    scope.launch {
        isLoading.value = true
        try {
            val resp = TransportManager.api.getResumes()
            // Local helper that reads a field as primitive content, giving null when the key is
            // absent or the value is JSON null.
            fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull
            // A response without a resumes array yields an empty list; a missing id or title
            // becomes an empty string, while the other fields stay null.
            resumes.value = (resp["resumes"]?.jsonArray ?: emptyList()).map {
                val o = it.jsonObject
                ResumeItem(o.s("id") ?: "", o.s("title") ?: "", o.s("experience"), o.s("skills"), o.s("education"),
                    o.s("portfolio_url"), o.s("salary_expectation"))
            }
        } catch (_: Exception) {}
        // Runs after both success and failure, so the loading flag is cleared even when the
        // request throws.
        isLoading.value = false
    }
}

/**
 * Sets each given state to an empty string; called with no arguments it does nothing.
 */
private fun clearForm(vararg fields: MutableState<String>) = fields.forEach { it.value = "" }
