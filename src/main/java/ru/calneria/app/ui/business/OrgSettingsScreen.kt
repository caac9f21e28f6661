/*
 * Provides the create and edit forms for an organization, both built on the same OrgFields holder
 * and OrgForm layout. CreateOrgScreen sends the trimmed fields to createOrganization, optionally
 * under a parent, reports the new id and closes. OrgSettingsScreen first fills the fields and the
 * subsidiary list from getOrgSettings, then saves edits with updateOrgSettings. Both require a
 * non-blank name before any request and send blank optional fields as null.
 */
package ru.calneria.app.ui.business

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Поля организации: название, форма, ИНН, краткое имя (буква логотипа), город, регион. */
private class OrgFields {
    /**
     * Each field is its own Compose state, so OrgForm recomposes as the user types.
     */
    val name = mutableStateOf("")
    val legalForm = mutableStateOf("")
    val inn = mutableStateOf("")
    val altName = mutableStateOf("")
    val city = mutableStateOf("")
    val region = mutableStateOf("")

    /**
     * Every field is overwritten, and a key that is absent or JSON null becomes an empty string,
     * so no value from a previous fill remains.
     */
    fun fill(o: JsonObject) = listOf(name to "name", legalForm to "legal_form", inn to "inn", altName to "alt_name",
        city to "city", region to "region").forEach { (state, key) -> state.value = o[key]?.jsonPrimitive?.contentOrNull.orEmpty() }
}

/**
 * Returns the trimmed text, or null when the text is only whitespace, e.g. "  " gives null and "
 * ИП " gives ИП.
 */
private fun MutableState<String>.orNull() = value.trim().ifBlank { null }

@Composable
private fun OrgForm(f: OrgFields) {
    // A shared single-line, full-width field that reads and writes the given state.
    @Composable
    fun field(state: MutableState<String>, label: @Composable () -> Unit) =
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = label, singleLine = true)
    field(f.name) { Text("Название *") }
    field(f.legalForm) { Text("Форма (ООО, ИП…)") }
    field(f.inn) { Text("ИНН") }
    field(f.altName) { Text("Краткое название") }
    field(f.city) { CityFieldLabel() }
    field(f.region) { RegionFieldLabel() }
}

/** Создание организации; с [parentOrgId] — дочерней. После создания экран закрывается. */
@Composable
fun CreateOrgScreen(parentOrgId: String = "", onBack: () -> Unit, onCreated: (orgId: String) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val f = remember { OrgFields() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (parentOrgId.isEmpty()) "Новая организация" else "Дочерняя организация") },
            navigationIcon = { IconButton(onClick = onBack) { OrgScreenBackIcon() } },
        )
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OrgForm(f)
            Button(onClick = {
                if (f.name.value.isBlank()) {
                    // Only the name is required, and it is checked before any request is launched.
                    Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                scope.launch {
                    try {
                        // The name is trimmed and the optional fields go through orNull; an empty
                        // parentOrgId is sent as null, which requests a top-level organization.
                        val r = TransportManager.api.createOrganization(f.name.value.trim(), f.legalForm.orNull(), f.inn.orNull(),
                            f.altName.orNull(), f.city.orNull(), f.region.orNull(), parentOrgId.ifEmpty { null })
                        Toast.makeText(context, "Организация создана", Toast.LENGTH_SHORT).show()
                        // onCreated runs before onBack and receives an empty string when the
                        // response has no id.
                        onCreated(r["id"]?.jsonPrimitive?.contentOrNull.orEmpty())
                        onBack()
                    } catch (e: Exception) {
                        // On failure the screen stays open and the typed values are kept.
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Создать") }
        }
    }
}

/** Реквизиты организации и её дочерние организации. */
@Composable
fun OrgSettingsScreen(orgId: String, orgName: String, onBack: () -> Unit, onCreateSubsidiary: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val f = remember { OrgFields() }
    val subsidiaries = remember { mutableStateOf<List<SubsidiaryItem>>(emptyList()) }
    // Keyed on orgId, so switching organization refills the form; a failure leaves the fields as
    // they were.
    LaunchedEffect(orgId) {
        try {
            val r = TransportManager.api.getOrgSettings(orgId)
            // A missing organization object leaves the fields unchanged.
            r["organization"]?.jsonObject?.let { f.fill(it) }
            // Subsidiaries without an id or name get empty strings; the legal form stays nullable
            // so it can be dropped from the line shown below.
            subsidiaries.value = r["subsidiaries"]?.jsonArray.orEmpty().map {
                val o = it.jsonObject
                SubsidiaryItem(o["id"]?.jsonPrimitive?.contentOrNull.orEmpty(), o["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    o["legal_form"]?.jsonPrimitive?.contentOrNull)
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Настройки · $orgName") }, navigationIcon = { IconButton(onClick = onBack) { OrgScreenBackIcon() } })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OrgForm(f)
            Button(onClick = {
                if (f.name.value.isBlank()) {
                    Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                scope.launch {
                    try {
                        // Unlike creation, no parent id is sent.
                        TransportManager.api.updateOrgSettings(orgId, f.name.value.trim(), f.legalForm.orNull(), f.inn.orNull(),
                            f.altName.orNull(), f.city.orNull(), f.region.orNull())
                        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Сохранить") }
            HorizontalDivider()
            Text("Дочерние организации", style = MaterialTheme.typography.titleSmall)
            // Each subsidiary shows as name · form, or only the name when the form is null.
            subsidiaries.value.forEach { s ->
                Text(listOfNotNull(s.name, s.legalForm).joinToString(" · "))
            }
            // Creating the subsidiary is left to the caller, which receives this orgId as the
            // parent.
            OutlinedButton(onClick = { onCreateSubsidiary(orgId) }, modifier = Modifier.fillMaxWidth()) {
                Text("Создать дочернюю организацию")
            }
        }
    }
}
