/*
 * Screen that lists organizations from the server and lets the user hide or restore each one, with
 * an optional reason. ModerationScreen owns the list and the loading flag as MutableState objects.
 * It hands them to loadModerations, which fills them from a coroutine in the screen's scope. A
 * card button stores the organization id and the opposite action in showReasonDialog; confirming
 * sends that pair and the reason to moderateOrganization, then reloads the list.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

@Composable
internal fun RowScope.ModerationScreenLambda1(): Unit {
    Text("Отклонить")
}

@Composable
internal fun RowScope.ModerationScreenLambda2(): Unit {
    Text("Одобрить")
}

@Composable
internal fun ModerationScreenLambda3(): Unit {
    Text("Причина (необязательно)")
}

@Composable
internal fun ModerationScreenLambda4(): Unit {
    Text("Модерация организаций")
}

@Composable
internal fun ModerationScreenLambda5(): Unit {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}

@Composable
internal fun ModerationScreenLambda6(): Unit {
    Text("Скрыта", style = MaterialTheme.typography.labelSmall)
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.ModerationScreenLambda7(): Unit {
    Text("Показать")
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.ModerationScreenLambda8(): Unit {
    Text("Скрыть")
}

/**
 * Opt-in is required because TopAppBar is experimental in Material3; onBack runs only from the top
 * bar's back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModerationScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The list and the loading flag stay as MutableState objects, and not only delegates, so
    // loadModerations can write them. Loading starts true, so the first frame shows the spinner
    // and not the empty message.
    val orgsState = remember { mutableStateOf<List<OrgModerationItem>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(true) }
    val orgs by orgsState
    val isLoading by isLoadingState
    // Null keeps the dialog closed; otherwise it holds the organization id and the action string
    // "hide" or "show", which is sent to the server unchanged.
    var showReasonDialog by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the reason typed in the dialog; every close path resets it to an empty string, so the
    // next dialog starts blank.
    var reason by remember { mutableStateOf("") }

    // Загрузка
    fun load() = loadModerations(scope, context, isLoadingState, orgsState)

    // The Unit key runs the first load once on entering composition; load only launches a
    // coroutine and returns at once.
    LaunchedEffect(Unit) {
        load()
    }

    // Диалог причины
    showReasonDialog?.let { (orgId, action) ->
        AlertDialog(onDismissRequest = { showReasonDialog = null; reason = "" }, title = {
            Text(if (action == "hide") "Скрыть организацию" else "Показать организацию")
        }, text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Причина (необязательно)") },
                maxLines = 3,
            )
        }, confirmButton = {
            TextButton(onClick = {
                val r = reason.ifBlank { null }
                showReasonDialog = null; reason = ""
                scope.launch {
                    // The reason was copied into r, with blank turned into null, before the dialog
                    // state was cleared, so the request still carries the text although reason is
                    // already empty here.
                    try {
                        TransportManager.api.moderateOrganization(orgId, action, r)
                        Toast.makeText(context, if (action == "hide") "Скрыта" else "Восстановлена", Toast.LENGTH_SHORT)
                            .show()
                        // Reloading sets isLoading to true, so the spinner replaces the list until
                        // the new hidden flags arrive and the buttons switch label.
                        load()
                    } catch (e: Exception) {
                        // If the scope was cancelled, ensureActive rethrows instead of showing an
                        // error toast for the cancellation.
                        ensureActive()
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Выполнить") }
        }, dismissButton = {
            TextButton(
                onClick = { showReasonDialog = null; reason = "" }) { Text("Отмена") }
        })
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Модерация") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                }
            },
        )
    }) { padding ->
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding), contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else if (orgs.isEmpty()) {
            // Also shown when the first load failed, because orgs then keeps its initial empty
            // list; a failed reload keeps the previous list instead.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding), contentAlignment = Alignment.Center
            ) {
                Text(
                    "Нет организаций",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by organization id, so a reload keeps each card's identity.
                items(
                    orgs,
                    key = { it.id },
                ) { org ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(org.name, style = MaterialTheme.typography.titleMedium)
                            org.legalForm?.let { Text(it) }
                            org.inn?.let { Text("ИНН: $it") }
                            // The action is the opposite of the current flag: hidden true gives
                            // "show" with the label Показать, and false gives "hide" with Скрыть.
                            TextButton(onClick = {
                                showReasonDialog = org.id to if (org.hidden) "show" else "hide"
                            }) { Text(if (org.hidden) "Показать" else "Скрыть") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sets isLoading true, fetches all organizations and writes them to orgs, then sets isLoading
 * false after success or a caught failure. A missing "organizations" key gives an empty list. A
 * value that is not an array, or an element that is not an object, throws, which leaves orgs
 * unchanged and shows an error toast.
 */
internal fun loadModerations(
    scope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    orgs: MutableState<List<OrgModerationItem>>,
) {
    scope.launch {
        isLoading.value = true
        try {
            val data = TransportManager.api.getAllOrganizations()
            val orgsArray = data["organizations"]?.jsonArray ?: JsonArray(emptyList())
            orgs.value = orgsArray.map { org ->
                val obj = org.jsonObject
                // Returns null for a missing key or a JSON null. In that case id and name fall
                // back to an empty string, while legalForm and inn stay null and their lines are
                // skipped in the card.
                fun JsonObject.s(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
                // A missing, null or non-boolean hidden value counts as false, so that
                // organization offers the Скрыть action.
                OrgModerationItem(
                    id = obj.s("id") ?: "",
                    name = obj.s("name") ?: "",
                    legalForm = obj.s("legal_form"),
                    inn = obj.s("inn"),
                    hidden = obj["hidden"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            }
        } catch (e: Exception) {
            // Rethrows when the scope is cancelled, which also skips the isLoading reset below;
            // other failures only show a toast.
            ensureActive()
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        isLoading.value = false
    }
}

