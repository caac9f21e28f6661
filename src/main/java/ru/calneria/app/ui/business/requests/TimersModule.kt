/*
 * Manages an organisation's timer templates and the request to extend a deadline. A list screen
 * loads templates through TransportManager.api and parses each JSON item with tplFromJson. From
 * that list the user can open a dialog to create a template, edit one, or bind one to categories.
 * Durations are passed around as whole minutes: parseHumanToMinutes turns a typed number and a
 * unit key into minutes, counting a working day as 480, and minutesToHumanRu turns minutes back
 * into a short Russian label. After every successful create, update, archive or category save,
 * reloadTimerTemplates runs so the list matches what the server returns.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Picks the largest unit that divides the value exactly, trying working days of 480 minutes first
 * and then hours: 960 gives "2 раб. дн.", 120 gives "2 ч" and 90 gives "90 мин". The >= checks
 * keep zero and small values in minutes, so 0 gives "0 мин" rather than "0 раб. дн.".
 */
fun minutesToHumanRu(min: Int?): String {
    // Null, as for a template without a reminder, shows a dash instead of a number.
    if (min == null) return "—"
    return when {
        min % 480 == 0 && min >= 480 -> "${min / 480} раб. дн."
        min % 60 == 0 && min >= 60 -> "${min / 60} ч"
        else -> "$min мин"
    }
}

/**
 * Converts a typed amount and a unit key into minutes, counting a working day as 480 minutes and
 * an hour as 60: ("3", "days") gives 1440 and (" 2 ", "hours") gives 120. Any unit key other than
 * "days" or "hours" is taken as minutes.
 */
fun parseHumanToMinutes(value: String, unit: String): Int? {
    // Surrounding spaces are trimmed. Empty or non-numeric text gives null, which each caller
    // turns into a toast.
    val n = value.trim().toIntOrNull() ?: return null
    // Zero and negative amounts are rejected the same way, so every non-null result is positive.
    if (n <= 0) return null
    return when (unit) {
        "days" -> n * 480
        "hours" -> n * 60
        else -> n
    }
}

/**
 * Builds a TimerTemplate from one list item, or returns null when the item has no "id", and
 * reloadTimerTemplates then drops it. A missing name falls back to "", missing or non-integer
 * durations fall back to 0, and a missing reminder stays null.
 */
private fun tplFromJson(obj: JsonObject): TimerTemplate? {
    val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return null
    // A missing "used_by_categories" array is read as empty, so the template shows no bound
    // categories.
    val byCategories = (obj["used_by_categories"]?.jsonArray ?: JsonArray(emptyList()))
        .mapNotNull { e ->
            val o = e.jsonObject
            // Entries without a category id are skipped, because that id is what
            // CategoryDefaultTimerDialog compares against.
            val cid = o["category_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // A missing name becomes "", and the list card then shows the id in its place.
            val name = o["category_name"]?.jsonPrimitive?.contentOrNull ?: ""
            cid to name
        }
    // isArchived accepts either the string "true" or any non-zero integer, so true, "true" and 1
    // all count as archived, while false, 0 or a missing key do not.
    return TimerTemplate(
        id = id,
        name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
        pickupMinutes = obj["pickup_minutes"]?.jsonPrimitive?.intOrNull ?: 0,
        completionMinutes = obj["completion_minutes"]?.jsonPrimitive?.intOrNull ?: 0,
        reminderBeforeMinutes = obj["reminder_before_minutes"]?.jsonPrimitive?.intOrNull,
        isArchived = obj["is_archived"]?.jsonPrimitive?.contentOrNull == "true" || (obj["is_archived"]?.jsonPrimitive?.intOrNull ?: 0) != 0,
        usedByCategories = byCategories,
    )
}

/**
 * Which dialog shows depends on three separate state values: creating, editing and bindingFor.
 * Each dialog is drawn before the Scaffold whenever its value is set, and each dialog's own
 * callbacks clear that value again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimerTemplatesScreen(orgId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Kept as MutableState objects, not only as delegates, because reloadTimerTemplates writes
    // into them from its coroutine.
    val itemsState = remember { mutableStateOf<List<TimerTemplate>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val items by itemsState
    val loading by loadingState
    // A non-null value opens the edit dialog for that template; null closes it.
    var editing by remember { mutableStateOf<TimerTemplate?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Holds the template whose category bindings are being edited; null means that dialog is
    // closed.
    var bindingFor by remember { mutableStateOf<TimerTemplate?>(null) }

    // Local helper, so that every action refreshes the list with the same scope, organisation and
    // state holders.
    fun reload() = reloadTimerTemplates(scope, orgId, context, loadingState, itemsState)

    // Keyed on orgId: the first composition loads the list, and a change of organisation reloads
    // it for the new one.
    LaunchedEffect(orgId) { reload() }

    if (creating) {
        TemplateEditDialog(
            initial = null,
            onDismiss = { creating = false },
            onSave = { name, pickup, completion, reminder ->
                scope.launch {
                    // The dialog closes only after the create call returns. If the call throws, a
                    // toast shows and the dialog stays open with the user's input.
                    try {
                        // A missing reminder is sent as an explicit JSON null rather than left out
                        // of the body.
                        val body = JsonObject(
                            mapOf(
                                "name" to JsonPrimitive(name),
                                "pickup_minutes" to JsonPrimitive(pickup),
                                "completion_minutes" to JsonPrimitive(completion),
                                "reminder_before_minutes" to (reminder?.let { JsonPrimitive(it) } ?: JsonNull),
                            )
                        )
                        TransportManager.api.reqTimerTemplateCreate(orgId, body)
                        creating = false
                        // Reloads instead of inserting the template locally, so the list shows the
                        // template as the server stored it.
                        reload()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    editing?.let { tpl ->
        TemplateEditDialog(
            initial = tpl,
            onDismiss = { editing = null },
            onSave = { name, pickup, completion, reminder ->
                scope.launch {
                    // Uses the same body shape as creation but sends it to the update call with
                    // the template's id. Success closes the dialog and reloads the list; failure
                    // keeps the dialog open.
                    try {
                        val body = JsonObject(
                            mapOf(
                                "name" to JsonPrimitive(name),
                                "pickup_minutes" to JsonPrimitive(pickup),
                                "completion_minutes" to JsonPrimitive(completion),
                                "reminder_before_minutes" to (reminder?.let { JsonPrimitive(it) } ?: JsonNull),
                            )
                        )
                        TransportManager.api.reqTimerTemplateUpdate(tpl.id, body)
                        editing = null
                        reload()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    // Both paths in the dialog reach this callback: Save calls onDismiss once every call succeeds,
    // and Cancel calls it directly. The list is reloaded either way, so the categories shown on
    // the cards catch up.
    bindingFor?.let { tpl ->
        CategoryDefaultTimerDialog(
            orgId = orgId,
            template = tpl,
            onDismiss = { bindingFor = null; reload() },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Таймеры") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { creating = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Новый шаблон")
            }
        },
    ) { padding ->
        if (loading) {
            // While loading, the spinner replaces the whole list, including during reloads after
            // an action.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (items.isEmpty()) {
            // Also shown after a failed first load, because a failed reload leaves items as they
            // were, and before the first success they are empty.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Шаблонов нет. Создайте первый.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by template id, so each keeps its identity when a reload reorders
                // or removes items.
                items(items, key = { it.id }) { tpl ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(tpl.name, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.size(4.dp))
                            // Both durations go through minutesToHumanRu: a template with 480 and
                            // 1440 minutes reads "1 раб. дн." and "3 раб. дн.".
                            Text(
                                "⏱ До взятия: ${minutesToHumanRu(tpl.pickupMinutes)}  ·  ✅ До выполнения: ${minutesToHumanRu(tpl.completionMinutes)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            if (tpl.reminderBeforeMinutes != null) {
                                Text(
                                    "🔔 За ${minutesToHumanRu(tpl.reminderBeforeMinutes)}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Each category shows its name, or its id when the name is blank:
                            // [("c1", ""), ("c2", "Склад")] gives "📂 c1, Склад".
                            if (tpl.usedByCategories.isNotEmpty()) {
                                Text(
                                    "📂 " + tpl.usedByCategories.joinToString(", ") { it.second.ifBlank { it.first } },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Spacer(Modifier.size(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                TextButton(onClick = { editing = tpl }) { Text("Редактировать") }
                                TextButton(onClick = { bindingFor = tpl }) { Text("Категории") }
                                // The weighted spacer pushes the archive button to the right end
                                // of the row.
                                Spacer(Modifier.weight(1f))
                                TextButton(onClick = {
                                    scope.launch {
                                        try {
                                            // Archiving runs at once, with no confirmation step.
                                            // Success reloads the list; failure only shows a
                                            // toast.
                                            TransportManager.api.reqTimerTemplateArchive(tpl.id)
                                            reload()
                                        } catch (e: Exception) {
                                            Toast.makeText(context, "Не вышло: ${e.message}", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }) { Text("Архив") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the organisation's templates and replaces items with the parsed list. Items that are not
 * JSON objects or lack an id are skipped. On an exception a toast shows and items keep their
 * previous contents.
 */
internal fun reloadTimerTemplates(
    scope: CoroutineScope,
    orgId: String,
    context: Context,
    loading: MutableState<Boolean>,
    items: MutableState<List<TimerTemplate>>,
) {
    scope.launch {
        // Set before the request, so the screen shows the spinner for the whole call.
        loading.value = true
        try {
            val root = TransportManager.api.reqTimerTemplatesList(orgId, false)
            // A response without "items" yields an empty list.
            items.value = (root["items"]?.jsonArray ?: JsonArray(emptyList()))
                .mapNotNull { (it as? JsonObject)?.let { o -> tplFromJson(o) } }
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Reached after both the success path and the catch branch, so the spinner does not stay
        // up after an error.
        loading.value = false
    }
}

/**
 * Each of these helpers only writes or reads the given state's value and adds nothing else.
 */
internal fun setTemplateCreateShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setTemplateEdit(state: MutableState<TimerTemplate?>, value: TimerTemplate?) { state.value = value }
internal fun setTemplateCategories(state: MutableState<TimerTemplate?>, value: TimerTemplate?) { state.value = value }
internal fun requestExtensionReason(state: MutableState<String>) = state.value
internal fun requestExtensionUnit(state: MutableState<String>) = state.value

/**
 * One dialog serves both creation (initial is null) and editing. Its fields are seeded from
 * initial only once, because the remember calls have no key. Save validates the input, converts it
 * to minutes and passes it to onSave. The dialog never closes itself; its caller closes it after a
 * successful save.
 */
@Composable
fun TemplateEditDialog(
    initial: TimerTemplate?,
    onDismiss: () -> Unit,
    onSave: (name: String, pickupMinutes: Int, completionMinutes: Int, reminderMinutes: Int?) -> Unit,
) {
    // A new template starts with an empty name and defaults of 24 hours for pickup and 72 hours
    // for completion. Only edits reuse the stored values.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // Whole working days are shown in days to match the unit picked below, whole hours in hours,
    // anything else in minutes, so reopening keeps the saved duration.
    var pickupRaw by remember { mutableStateOf(initial?.pickupMinutes?.takeIf { it > 0 }?.let { (if (it % 480 == 0) it / 480 else if (it % 60 == 0) it / 60 else it).toString() } ?: "24") }
    // Uses the same tests as pickupRaw, so the number and its unit always agree. Zero or null
    // gives "hours".
    var pickupUnit by remember {
        // Examples: a stored 960 gives "days" next to the text "2"; 120 gives "hours" next to "2";
        // 90 gives "minutes" next to "90".
        mutableStateOf(
            when {
                (initial?.pickupMinutes ?: 0) % 480 == 0 && (initial?.pickupMinutes ?: 0) > 0 -> "days"
                (initial?.pickupMinutes ?: 0) % 60 == 0 -> "hours"
                else -> "minutes"
            }
        )
    }
    // Uses the same conversion as pickup: 1440 stored minutes reopens as "3" with the unit below
    // set to days.
    var completionRaw by remember { mutableStateOf(initial?.completionMinutes?.takeIf { it > 0 }?.let { (if (it % 480 == 0) it / 480 else if (it % 60 == 0) it / 60 else it).toString() } ?: "72") }
    // Mirrors pickupUnit so completionRaw is read in the unit it was derived with. With no
    // template, 0 % 60 is 0, so the unit is hours.
    var completionUnit by remember {
        mutableStateOf(
            when {
                (initial?.completionMinutes ?: 0) % 480 == 0 && (initial?.completionMinutes ?: 0) > 0 -> "days"
                (initial?.completionMinutes ?: 0) % 60 == 0 -> "hours"
                else -> "minutes"
            }
        )
    }
    // The checkbox starts ticked only when the template has a reminder, and a stored 0 counts as
    // one.
    var reminderOn by remember { mutableStateOf(initial?.reminderBeforeMinutes != null) }
    // The reminder is reopened in hours when it is a whole number of hours, otherwise in minutes:
    // 30 minutes shows "30 минут" and 120 shows "2 часов".
    var reminderRaw by remember { mutableStateOf(initial?.reminderBeforeMinutes?.takeIf { it > 0 }?.let { (if (it % 60 == 0) it / 60 else it).toString() } ?: "4") }
    // A null or zero reminder gives "hours", which matches the default text "4" to mean four
    // hours.
    var reminderUnit by remember { mutableStateOf(if ((initial?.reminderBeforeMinutes ?: 0) % 60 == 0) "hours" else "minutes") }
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) "Новый шаблон таймера" else "Редактирование шаблона") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name is kept untrimmed while typing; it is trimmed only when passed to
                // onSave.
                OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Non-digit characters are dropped as they are typed, so the field never holds
                    // a sign or a decimal point. parseHumanToMinutes is then left to reject only
                    // empty text and zero.
                    OutlinedTextField(value = pickupRaw, onValueChange = { pickupRaw = it.filter { c -> c.isDigit() } }, modifier = Modifier.weight(1f), label = { Text("На взятие") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    UnitDropdown(value = pickupUnit, onChange = { pickupUnit = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = completionRaw, onValueChange = { completionRaw = it.filter { c -> c.isDigit() } }, modifier = Modifier.weight(1f), label = { Text("На выполнение") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    UnitDropdown(value = completionUnit, onChange = { completionUnit = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = reminderOn, onCheckedChange = { reminderOn = it })
                    Text("Напоминать заранее")
                }
                // Unchecking the box hides the reminder field but keeps its text, so checking it
                // again restores the previous value.
                if (reminderOn) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = reminderRaw, onValueChange = { reminderRaw = it.filter { c -> c.isDigit() } }, modifier = Modifier.weight(1f), label = { Text("За сколько") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                        UnitDropdownMinutesHours(value = reminderUnit, onChange = { reminderUnit = it })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) {
                    // Checks run in order: name, then durations, then reminder. The first failure
                    // shows its toast and returns without calling onSave.
                    Toast.makeText(context, "Имя обязательно", Toast.LENGTH_SHORT).show(); return@TextButton
                }
                val pickupMin = parseHumanToMinutes(pickupRaw, pickupUnit)
                val completionMin = parseHumanToMinutes(completionRaw, completionUnit)
                if (pickupMin == null || completionMin == null) {
                    // Empty or zero amounts land here; for example, "0" hours parses to null.
                    Toast.makeText(context, "Сроки должны быть положительными", Toast.LENGTH_SHORT).show(); return@TextButton
                }
                val reminderMin = if (reminderOn) parseHumanToMinutes(reminderRaw, reminderUnit) else null
                if (reminderOn && reminderMin == null) {
                    // Checked only when the box is ticked. With the box unticked, null is sent
                    // whatever the field holds.
                    Toast.makeText(context, "Срок напоминания должен быть положительным", Toast.LENGTH_SHORT).show(); return@TextButton
                }
                onSave(name.trim(), pickupMin, completionMin, reminderMin)
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Unit picker for pickup and completion; its menu offers only hours and working days.
 */
@Composable
private fun UnitDropdown(value: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The values "hours" and "days" are the unit keys parseHumanToMinutes expects; "minutes"
        // comes only from reopening a duration that is not a whole number of hours.
        OutlinedButton(onClick = { open = true }) { Text(when (value) { "days" -> "раб. дней"; "minutes" -> "минут"; else -> "часов" }) }
        // Picking an item reports its key and closes the menu.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("часов") }, onClick = { onChange("hours"); open = false })
            DropdownMenuItem(text = { Text("раб. дней") }, onClick = { onChange("days"); open = false })
        }
    }
}

/**
 * Reminder unit picker offering hours and minutes. Any value other than "minutes" is labelled as
 * hours.
 */
@Composable
private fun UnitDropdownMinutesHours(value: String, onChange: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text(if (value == "minutes") "минут" else "часов") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("часов") }, onClick = { onChange("hours"); open = false })
            DropdownMenuItem(text = { Text("минут") }, onClick = { onChange("minutes"); open = false })
        }
    }
}

/**
 * Lets the user tick which categories use the template. It loads the category list, pre-ticks the
 * categories in template.usedByCategories, and on Save sends one attach or detach call for each
 * category whose tick differs from that list.
 */
@Composable
fun CategoryDefaultTimerDialog(
    orgId: String,
    template: TimerTemplate,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var allCategories by remember { mutableStateOf<List<RequestCategory>>(emptyList()) }
    // Keyed by category id. An absent key means unticked, which is why reads compare the stored
    // value with true.
    val checked = remember { mutableStateMapOf<String, Boolean>() }

    // Categories load once per orgId. A failed load shows a toast: the list stays empty and Save
    // sends nothing before dismissing.
    LaunchedEffect(orgId) {
        try {
            val root = TransportManager.api.reqCatList(orgId, false)
            allCategories = (root["items"]?.jsonArray ?: JsonArray(emptyList()))
                .mapNotNull { e ->
                    val o = e.jsonObject
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    // Only the first five constructor arguments are read from the JSON; the other
                    // three are fixed. A missing colour becomes "#888888", and the fallback flag
                    // accepts "true" or any non-zero integer, as isArchived does.
                    RequestCategory(
                        id,
                        o["parent_id"]?.jsonPrimitive?.contentOrNull,
                        o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["color"]?.jsonPrimitive?.contentOrNull ?: "#888888",
                        o["is_fallback"]?.jsonPrimitive?.contentOrNull == "true" || (o["is_fallback"]?.jsonPrimitive?.intOrNull ?: 0) != 0,
                        false,
                        "all",
                        true,
                    )
                }
            // Pre-ticks from the template as it was passed in, and only after the category list
            // has been assigned.
            template.usedByCategories.forEach { (catId, _) -> checked[catId] = true }
        } catch (e: CancellationException) {
            // Rethrowing cancellation lets the load stop without a toast when the dialog leaves
            // the composition.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Привязать «${template.name}» к категориям") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by category id. The list is capped at 360 dp, so a long category
                // list scrolls inside the dialog.
                items(allCategories, key = { it.id }) { cat ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Reads the map, so rows the user has not touched show their pre-ticked
                        // state.
                        Checkbox(
                            checked = checked[cat.id] == true,
                            onCheckedChange = { checked[cat.id] = it },
                        )
                        Text(cat.name, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    try {
                        // Calls run one after another in the order of allCategories. Example:
                        // loaded [A, B], template bound to A, user ticks only B; A gets
                        // reqTimerDetach and B gets reqTimerAttach, and an unchanged category
                        // makes no call. If a call throws, later categories are not processed,
                        // calls already made stay in effect, and the dialog stays open with a
                        // toast.
                        allCategories.forEach { cat ->
                            val target = template.id
                            // Compared against the template's bindings as passed in, not against
                            // the server's current state.
                            val wasAttached = template.usedByCategories.any { it.first == cat.id }
                            val wantAttached = checked[cat.id] == true
                            if (wantAttached && !wasAttached) {
                                TransportManager.api.reqTimerAttach(cat.id, target)
                            } else if (!wantAttached && wasAttached) {
                                TransportManager.api.reqTimerDetach(cat.id, target)
                            }
                        }
                        // Runs only after every call succeeds. In TimerTemplatesScreen it closes
                        // the dialog and reloads the list.
                        onDismiss()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Запрос продления срока заявки. */
@Composable
fun RequestExtensionDialog(
    requestId: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    // The amount defaults to 2 hours, sent as 120 minutes. The dialog never closes itself: onSent
    // on success and onDismiss on cancel leave that to the caller.
    var raw by remember { mutableStateOf("2") }
    var unit by remember { mutableStateOf("hours") }
    var reason by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Запросить продление") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = raw,
                        onValueChange = { raw = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.weight(1f),
                        label = { Text("Продлить на") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // The open state of the unit menu is remembered inside this row's content.
                    var unitOpen by remember { mutableStateOf(false) }
                    Box {
                        // The button shows hours for any value other than "days".
                        OutlinedButton(onClick = { unitOpen = true }) { Text(if (unit == "days") "раб. дней" else "часов") }
                        DropdownMenu(expanded = unitOpen, onDismissRequest = { unitOpen = false }) {
                            DropdownMenuItem(text = { Text("часов") }, onClick = { unit = "hours"; unitOpen = false })
                            DropdownMenuItem(text = { Text("раб. дней") }, onClick = { unit = "days"; unitOpen = false })
                        }
                    }
                }
                // The reason is free text sent as typed and may be empty, because only the
                // duration is validated.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Причина") },
                    maxLines = 4,
                    minLines = 2,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val minutes = parseHumanToMinutes(raw, unit)
                if (minutes == null) {
                    // An empty or zero amount stops here, before any network call is made.
                    Toast.makeText(context, "Срок должен быть положительным", Toast.LENGTH_SHORT).show()
                    return@TextButton
                }
                scope.launch {
                    try {
                        // The body carries the duration already in minutes, so "3" working days is
                        // sent as 1440.
                        val body = JsonObject(
                            mapOf(
                                "extra_minutes" to JsonPrimitive(minutes),
                                "reason" to JsonPrimitive(reason),
                            )
                        )
                        TransportManager.api.reqExtensionCreate(requestId, body)
                        onSent()
                    } catch (e: Exception) {
                        // Shows the exception's message, or "Не вышло" when it has none. The
                        // dialog stays open.
                        Toast.makeText(context, e.message ?: "Не вышло", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
