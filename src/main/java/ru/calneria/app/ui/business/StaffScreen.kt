/*
 * Shows an organisation's staff list and lets the user add or fire members through the app's API
 * client. StaffScreen keeps all screen state in remembered MutableState holders and hands some of
 * them to the top-level loadStaff. loadStaff refills the member list and toggles the loading flag
 * that picks between spinner, empty text and list. Firing and adding each call the API from the
 * composition's coroutine scope and, on success, call loadStaff again so the list matches the
 * server. The invite dialog's search, selection and form fields share state with the add and
 * invite buttons, which read those values when pressed, and Avatar draws the round initial on each
 * card.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

/**
 * Staff management screen for one organisation; orgName is only shown in the title, while orgId is
 * passed to every API call and keys the initial load.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffScreen(orgId: String, orgName: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Current list as last parsed by loadStaff; a failed load leaves the previous list in place.
    val members      = remember { mutableStateOf<List<StaffMember>>(emptyList()) }
    val isLoading    = remember { mutableStateOf(true) }
    val showInviteDialog = remember { mutableStateOf(false) }
    // Member waiting for fire confirmation; a non-null value is what makes the confirmation dialog
    // appear, and null hides it.
    val showFireConfirm  = remember { mutableStateOf<StaffMember?>(null) }

    // Invite dialog state
    val searchQuery       = remember { mutableStateOf("") }
    // Search hits as (userId, display name) pairs, matching how the result buttons destructure
    // them into the selection fields.
    val searchResults     = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // A blank value means nobody is selected; this both hides the selection chip and disables the
    // add button.
    val selectedUserId    = remember { mutableStateOf("") }
    val selectedUserName  = remember { mutableStateOf("") }
    val invitePosition    = remember { mutableStateOf("") }
    val inviteDepartment  = remember { mutableStateOf("") }
    // Default employment type, matching the first FilterChip key; the add button sends it
    // unchanged as employment_type.
    val inviteEmploymentType = remember { mutableStateOf("full_time") }
    // Handle of the latest search request, kept so a newer edit or a pick from the results can
    // cancel it.
    val searchJob = remember { mutableStateOf<Job?>(null) }

    // Binds this screen's scope and state so callbacks can reload with a bare call; with four
    // arguments the call resolves to the top-level function, not to itself.
    fun loadStaff() = loadStaff(scope, orgId, isLoading, members)

    // Runs on first composition and again whenever orgId changes, so switching organisation
    // refetches the list.
    LaunchedEffect(orgId) { loadStaff() }

    // ── Fire confirmation dialog ──────────────────────────────────────────────
    showFireConfirm.value?.let { member ->
        AlertDialog(
            onDismissRequest = { showFireConfirm.value = null },
            title = { Text("Уволить сотрудника") },
            text = { Text("Вы уверены, что хотите уволить ${member.displayName}?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The dialog stays open while this request runs; it closes only after
                            // the call has either succeeded or thrown.
                            TransportManager.api.fireMember(orgId, member.userId)
                            Toast.makeText(context, "Сотрудник уволен", Toast.LENGTH_SHORT).show()
                            // loadStaff starts its own coroutine, so the dialog is closed below
                            // without waiting for the refreshed list.
                            loadStaff()
                        } catch (ex: Exception) {
                            Toast.makeText(context, "Ошибка: ${ex.message}", Toast.LENGTH_SHORT).show()
                        }
                        // Reached on success and on failure alike, so an error still dismisses the
                        // confirmation.
                        showFireConfirm.value = null
                    }
                }) { Text("Уволить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { showFireConfirm.value = null }) { Text("Отмена") }
            }
        )
    }

    // ── Invite/add member dialog ───────────────────────────────────────────────
    if (showInviteDialog.value) {
        AlertDialog(
            onDismissRequest = { showInviteDialog.value = false },
            title = { Text("Пригласить сотрудника") },
            text  = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Search by email/name
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = {
                            searchQuery.value = it
                            // Every edit of two or more characters sends a request and cancels
                            // the previous one, so a late answer cannot replace newer results.
                            // Shorter input sends nothing and leaves the earlier results on
                            // screen.
                            if (it.length >= 2) {
                                searchJob.value?.cancel()
                                searchJob.value = scope.launch { UserSearch(it, searchResults).search() }
                            }
                        },
                        label = { Text("Поиск по email или имени") },
                        singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                    // Tapping the chip clears the selection, which re-enables the already selected
                    // user in the results and disables the add button.
                    if (selectedUserId.value.isNotBlank()) {
                        AssistChip(onClick = { selectedUserId.value = ""; selectedUserName.value = "" },
                            label = { Text("Выбрано: ${selectedUserName.value} ✕") })
                    }
                    // The selected user is hidden from the hits and at most five are shown;
                    // choosing one cancels the pending search so a late answer cannot refill the
                    // list, then clears query and results.
                    searchResults.value.filter { it.first != selectedUserId.value }.take(5).forEach { (uid, name) ->
                        TextButton(onClick = {
                            searchJob.value?.cancel()
                            selectedUserId.value   = uid
                            selectedUserName.value = name
                            searchQuery.value      = ""
                            searchResults.value    = emptyList()
                        }) { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    }
                    OutlinedTextField(value = invitePosition.value, onValueChange = { invitePosition.value = it },
                        label = { Text("Должность") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = inviteDepartment.value, onValueChange = { inviteDepartment.value = it },
                        label = { Text("Отдел") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // Each pair is (value sent to the server, label shown); only one chip is
                        // selected because selection is a comparison with the single
                        // inviteEmploymentType value.
                        listOf(
                            "full_time" to "Полная",
                            "part_time" to "Частичная",
                            "contract"  to "Контракт"
                        ).forEach { (type, label) ->
                            FilterChip(
                                selected = inviteEmploymentType.value == type,
                                onClick  = { inviteEmploymentType.value = type },
                                label    = { Text(label, style = MaterialTheme.typography.labelSmall) }
                            )
                        }
                    }
                }
            },
            confirmButton = { Row {
                // "Пригласить" sends an invitation the user answers; "Добавить" adds at once.
                SendInviteButton(context, scope, selectedUserId, orgId, invitePosition, inviteDepartment, inviteEmploymentType,
                    showInviteDialog, selectedUserName, searchQuery, isLoading, members)()
                // Enabled only once a user has been picked from the search results.
                TextButton(
                    enabled = selectedUserId.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            try {
                                TransportManager.api.addOrgMember(
                                    orgId,
                                    buildJsonObject {
                                        put("user_id", selectedUserId.value)
                                        // Members are added by user_id only; the email field is
                                        // sent empty and the role is always member.
                                        put("email", "")
                                        put("role", "member")
                                        // Position and department are trimmed, so "  Кассир " is
                                        // sent as "Кассир", and blank input is sent as an empty
                                        // string.
                                        put("position", invitePosition.value.trim())
                                        put("department", inviteDepartment.value.trim())
                                        put("employment_type", inviteEmploymentType.value)
                                    }
                                )
                                Toast.makeText(context, "Сотрудник добавлен", Toast.LENGTH_SHORT).show()
                                // Only after success are the dialog closed and selection, position
                                // and department cleared; employment type and the search text keep
                                // their values for the next opening, and on failure every field is
                                // kept so the user can retry.
                                showInviteDialog.value    = false
                                selectedUserId.value      = ""
                                selectedUserName.value    = ""
                                invitePosition.value      = ""
                                inviteDepartment.value    = ""
                                loadStaff()
                            } catch (ex: Exception) {
                                Toast.makeText(context, "Ошибка: ${ex.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) { Text("Добавить") }
            } },
            dismissButton = { TextButton(onClick = { showInviteDialog.value = false }) { Text("Отмена") } }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Сотрудники · $orgName") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showInviteDialog.value = true }) {
                Icon(Icons.Default.PersonAdd, contentDescription = "Добавить сотрудника")
            }
        }
    ) { padding ->
        when {
            // Loading is checked first, so each reload replaces the list with the spinner until
            // loadStaff finishes.
            isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                CircularProgressIndicator()
            }
            // Also shown when the very first load failed, since the list then stays at its initial
            // empty value.
            members.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), Alignment.Center) {
                Text("Нет сотрудников", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // userId is the item key, which Compose requires to be unique within the list.
                items(members.value, key = { it.userId }) { member ->
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(name = member.displayName, size = 44.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(member.displayName,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Position is shown only when non-blank and brings its own
                                    // trailing dot, so a member with position "Кассир" and role
                                    // "admin" reads "Кассир · admin".
                                    member.position?.takeIf { it.isNotBlank() }?.let {
                                        Text(it, style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.primary)
                                        Text("·", style = MaterialTheme.typography.labelSmall)
                                    }
                                    // A missing role is displayed as member, the same role the add
                                    // button assigns.
                                    Text(member.role ?: "member",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    // Department carries a leading dot, giving for example "admin
                                    // · Склад" when no position is set.
                                    member.department?.takeIf { it.isNotBlank() }?.let {
                                        Text("· $it", style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.tertiary)
                                    }
                                }
                            }
                            // Owners get no remove button, so the fire dialog can only be opened
                            // for non-owner roles, including a missing role.
                            if (member.role != "owner") {
                                IconButton(onClick = { showFireConfirm.value = member }) {
                                    Icon(Icons.Default.PersonRemove, "Уволить",
                                        tint = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Refetches the organisation directory in a new coroutine on the given scope and writes the result
 * into the caller's state; it returns at once, before the request finishes.
 */
internal fun loadStaff(
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    members: MutableState<List<StaffMember>>,
) {
    scope.launch {
        // Set before the request so the screen shows the spinner even when a list is already on
        // screen.
        isLoading.value = true
        try {
            val resp = TransportManager.api.getOrgDirectory(orgId)
            // A response without entries yields an empty list; a missing user_id becomes an empty
            // string, and displayName falls back from display_name to email to an empty string.
            members.value = resp["entries"]?.jsonArray?.map { el ->
                val obj = el.jsonObject
                StaffMember(
                    userId      = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    displayName = obj["display_name"]?.jsonPrimitive?.contentOrNull
                                      ?: obj["email"]?.jsonPrimitive?.contentOrNull ?: "",
                    role        = obj["role"]?.jsonPrimitive?.contentOrNull,
                    position    = obj["position"]?.jsonPrimitive?.contentOrNull,
                    department  = obj["department"]?.jsonPrimitive?.contentOrNull
                )
            } ?: emptyList()
        } catch (_: Exception) { }
        // Cleared after both success and a swallowed failure, so the spinner never stays up; after
        // a failure members keeps whatever it held before.
        isLoading.value = false
    }
}

/** Круглая заглушка аватара с первой буквой имени. */
@Composable
internal fun Avatar(name: String, size: Dp) {
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(size)) {
        // Only the first character is used and uppercased, so "anna" shows "A", while an empty
        // name shows "?" instead of a blank circle.
        Box(contentAlignment = Alignment.Center) { Text(name.take(1).uppercase().ifEmpty { "?" }) }
    }
}
