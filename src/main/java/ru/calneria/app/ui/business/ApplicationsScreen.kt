/*
 * Shows an organization's job applications and lets the employer change their status.
 * ApplicationsScreen keeps the list and a loading flag in remembered state. It hands both, with
 * its coroutine scope, to load and to each card's status actions. load replaces the list only
 * after the whole response is parsed. The status helpers map the three known status codes to
 * labels and colours.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Отклики на вакансии организации; работодатель принимает или отклоняет каждый. */
@Composable
fun ApplicationsScreen(orgId: String, orgName: String, onBack: () -> Unit) {
    // The scope is tied to this composition, so coroutines launched from it are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val applications = remember { mutableStateOf<List<ApplicationItem>>(emptyList()) }
    // load launches into scope, so the effect itself returns at once; the effect runs again when
    // orgId changes.
    LaunchedEffect(orgId) { load(scope, orgId, isLoading, applications) }

    Scaffold(topBar = {
        TopAppBar(title = { OrgNameTitle(orgName)() }, navigationIcon = { IconButton(onClick = onBack, content = BackIcon) })
    }) { padding ->
        val items = applications.value
        // The spinner takes priority, so the current list is hidden during a reload until the
        // request ends.
        when {
            isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) { CircularProgressIndicator() }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("Откликов нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(items.size, key = { items[it].id }, itemContent = { ApplicationItemContent(items, scope, orgId, isLoading, applications)(this, it) })
            }
        }
    }
}

/** Загружает отклики организации; при ошибке остаётся прежний список. */
internal fun load(
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    applications: MutableState<List<ApplicationItem>>,
) {
    scope.launch {
        // Set here as well as in the initial state, so a reload also shows the spinner.
        isLoading.value = true
        try {
            val resp = TransportManager.api.getApplications(orgId)
            // Returns the string value of a field, or null when the field is absent or JSON null.
            fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull
            // A missing applications array yields an empty list rather than an error.
            applications.value = (resp["applications"]?.jsonArray ?: emptyList()).map {
                val o = it.jsonObject
                // A missing id becomes an empty string and a missing status becomes new.
                ApplicationItem(o.s("id") ?: "", o.s("vacancy_title"), o.s("applicant_name"), o.s("cover_letter"),
                    o.s("status") ?: "new", o.s("created_at"))
            }
        } catch (_: Exception) {}
        // Reached after success or after any caught failure, so a failed reload stops the spinner
        // and keeps the previous list.
        isLoading.value = false
    }
}

/** Содержимое карточки отклика: вакансия, кандидат, письмо, статус и смена статуса. */
internal fun ApplicationCardContent(
    item: ApplicationItem,
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    applications: MutableState<List<ApplicationItem>>,
): @Composable ColumnScope.() -> Unit = {
    Text(item.vacancyTitle ?: "Вакансия", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
    Text(item.applicantName ?: "", modifier = Modifier.padding(horizontal = 12.dp))
    item.coverLetter?.takeIf { it.isNotBlank() }?.let {
        // A cover letter that is null or blank is skipped entirely.
        Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
    }
    Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AppStatusText(item)()
        // Offers one button for each status other than the current one, excluding new. For
        // example, a new application gets accepted and rejected, and an accepted one gets only
        // rejected.
        APP_STATUSES.filter { it != item.status && it != "new" }.forEach { status ->
            TextButton(onClick = UpdateStatusAction(scope, item, status, orgId, isLoading, applications)) {
                StatusLabelText(status)()
            }
        }
    }
}

/**
 * new is listed so the filter above can exclude it by name; an unknown server status therefore
 * shows both the accepted and rejected buttons.
 */
private val APP_STATUSES = listOf("new", "accepted", "rejected")

/**
 * Unknown codes are shown as received.
 */
internal fun appStatusLabel(status: String) = when (status) {
    "new" -> "Новый"
    "accepted" -> "Принят"
    "rejected" -> "Отклонён"
    else -> status
}

/**
 * Anything other than accepted or rejected, including new and unknown codes, is blue.
 */
internal fun appStatusColor(status: String) = when (status) {
    "accepted" -> Color(0xFF4CAF50)
    "rejected" -> Color(0xFFF44336)
    else -> Color(0xFF2196F3)
}
