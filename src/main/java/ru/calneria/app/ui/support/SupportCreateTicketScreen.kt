/*
 * Shows a form for opening a support ticket, where the user picks a category, may enter an object
 * id for complaints, writes a message and submits it. The form's state lives in remembered
 * MutableState holders inside the screen. The Send button launches submitTicket in the screen's
 * coroutine scope and passes those holders, so the suspend function writes errors and the busy
 * flag straight back into what the screen reads. On success it navigates to the new ticket and
 * removes the form from the back stack. CategoryDropdown lists SupportCategories.ALL and reports
 * the chosen item through onSelect.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints
import androidx.compose.runtime.MutableState

/**
 * Создание нового обращения в поддержку. Для категорий жалоб
 * (`complaint_…`) или при заданном subject_kind показывается поле
 * с объектом жалобы.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportCreateTicketScreen(
    navController: NavController,
    categoryCode: String? = null,
    prefilledSubjectKind: String? = null,
    subjectId: String? = null,
    initialBody: String = "",
) {
    // This scope is tied to the composition, so a running submission is cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()

    // Категория приходит строковым кодом или отсутствует; если код
    // не найден — берём первую категорию списка.
    val initialCategory = remember(categoryCode) {
        // Keyed on categoryCode, so this is recomputed only when that argument changes. first()
        // throws if SupportCategories.ALL is empty, so the list must have at least one entry.
        SupportCategories.ALL.firstOrNull { it.code == categoryCode }
            ?: SupportCategories.ALL.first()
    }
    // Starts from initialCategory, then holds whatever the user picks, and the pick survives
    // recomposition.
    val category = remember { mutableStateOf(initialCategory) }
    // A null subjectId becomes an empty string for the text field. submitTicket turns a blank
    // value back into null before sending.
    val subjectIdField = remember { mutableStateOf(subjectId ?: "") }
    val body = remember { mutableStateOf(initialBody) }
    // Set before the request starts and cleared in submitTicket's finally block. It disables the
    // button and swaps in the spinner while a request runs.
    val submitting = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // A blank kind such as "  " counts as absent, so it neither forces the complaint field nor
    // reaches the API.
    val finalSubjectKind = prefilledSubjectKind?.takeIf { it.isNotBlank() }
    // True when a kind was passed, or when the selected category's code starts with "complaint_".
    // Switching the dropdown to a non-complaint category hides the field unless a kind was passed.
    val isComplaintCategory = finalSubjectKind != null || category.value.code.startsWith("complaint_")
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новое обращение") },
                navigationIcon = { BackButtonContent(navController) },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Категория", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            CategoryDropdown(selected = category.value, onSelect = { category.value = it })

            if (isComplaintCategory) {
                Text(
                    text = if (finalSubjectKind != null) {
                        "Объект жалобы ($finalSubjectKind)"
                    } else {
                        "ID объекта (если есть)"
                    },
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Editable only when the caller gave no subjectId, so a prefilled id stays fixed.
                OutlinedTextField(
                    value = subjectIdField.value,
                    onValueChange = { subjectIdField.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("UUID, Telegram id, или пусто") },
                    enabled = subjectId.isNullOrBlank(),
                    singleLine = true,
                )
            }

            Text("Сообщение", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(
                value = body.value,
                onValueChange = { body.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                placeholder = { Text("Опишите ситуацию своими словами") },
            )

            // Holds the last failure's message and is cleared at the start of each new attempt.
            if (errorText.value != null) {
                Text(
                    text = "Не удалось отправить: ${errorText.value}",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            HorizontalDivider()

            // The click handler repeats the empty-text and in-flight checks that `enabled` already
            // applies. It sets submitting synchronously before launching, so a second tap cannot
            // start a duplicate request.
            Button(
                onClick = {
                    val trimmed = body.value.trim()
                    if (trimmed.isEmpty() || submitting.value) return@Button
                    submitting.value = true
                    errorText.value = null
                    scope.launch {
                        // The trimmed text is captured at click time. Category and subject id are
                        // read from their holders when the request is built.
                        submitTicket(
                            finalSubjectKind = finalSubjectKind,
                            trimmed = trimmed,
                            navController = navController,
                            subjectIdField = subjectIdField,
                            category = category,
                            errorText = errorText,
                            submitting = submitting,
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting.value && body.value.trim().isNotEmpty(),
            ) {
                // While a request runs, a small spinner in the button's content colour appears
                // before the label.
                if (submitting.value) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                    Spacer(Modifier.size(8.dp))
                }
                Text("Отправить")
            }

            Spacer(Modifier.height(4.dp))
            // A fixed notice about complaint anonymity and the fact that messages are kept for
            // good. It does not depend on any state.
            Text(
                text = "Поддержка не видит ваш user_id для жалоб (спецификация §21 «Anonymity»). " +
                    "Сообщения нельзя удалить — история сохраняется навсегда.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Start,
            )
        }
    }
}

/** Отправляет обращение и открывает созданный тикет вместо мастера. */
private suspend fun submitTicket(
    finalSubjectKind: String?,
    trimmed: String,
    navController: NavController,
    subjectIdField: MutableState<String>,
    category: MutableState<SupportCategory>,
    errorText: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        // Arguments are the category code, the trimmed message, the optional kind, the subject id
        // (trimmed, with blank sent as null) and an empty list. A null id is turned into an
        // exception, so it takes the same error path as a failed call.
        val id = ApiEndpoints.supportCreate(
            category.value.code, trimmed, finalSubjectKind,
            subjectIdField.value.trim().ifBlank { null }, emptyList(),
        ) ?: throw Exception("NO_TICKET_ID")
        // Navigation runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            navController.navigate("support_ticket/$id") {
                // This string must match the create screen's registered route template exactly.
                // With inclusive = true the form itself is popped, so Back from the new ticket
                // skips it.
                popUpTo("support_create?category={category}&subject_kind={subject_kind}&subject_id={subject_id}") { inclusive = true }
            }
        }
    } catch (e: Exception) {
        // The message appears after the screen's "could not send" prefix. An exception without a
        // message shows "UNKNOWN".
        errorText.value = e.message ?: "UNKNOWN"
    } finally {
        // Runs on success and on failure, so the button is re-enabled either way.
        submitting.value = false
    }
}

/** Выпадающий выбор категории обращения: «группа · название». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryDropdown(
    selected: SupportCategory,
    onSelect: (SupportCategory) -> Unit,
) {
    // Local to the dropdown. The chosen value itself is owned by the caller.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
    ) {
        // A read-only field that shows the selection as "group · ru". menuAnchor ties the menu's
        // position to this field.
        OutlinedTextField(
            value = "${selected.group} · ${selected.ru}",
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(),
            readOnly = true,
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
        )
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            // One entry per category in list order. A click reports the item and then closes the
            // menu.
            SupportCategories.ALL.forEach { item ->
                DropdownMenuItem(
                    text = { Text("${item.group} · ${item.ru}") },
                    onClick = {
                        onSelect(item)
                        expanded.value = false
                    },
                )
            }
        }
    }
}
