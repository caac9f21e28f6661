/*
 * Screen with two tabs of organization invites: incoming ones to accept or decline, and outgoing
 * ones sent by the user. One LaunchedEffect loads both lists through fetchInvites, which calls
 * getOrgInvites once per list and reads the "incoming" or "outgoing" array. Both loads share one
 * error state. Responses to incoming invites run respondToInvite in the screen's coroutine scope.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Приглашения: входящие (принять/отклонить) и отправленные мной. */
@Composable
fun OrgInvitesScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Tab 0 shows incoming invites; any other index shows outgoing ones.
    val selectedTab = remember { mutableStateOf(0) }
    val incoming = remember { mutableStateOf<List<IncomingInvite>>(emptyList()) }
    val outgoing = remember { mutableStateOf<List<OutgoingInvite>>(emptyList()) }
    // An empty string means no error; a non-empty message is shown above either tab.
    val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        loadIncoming(incoming, error)
        // Each fetchInvites call overwrites error and clears it on success, so the incoming
        // message is saved here. If incoming fails and outgoing succeeds, the incoming error is
        // restored. If both fail, the outgoing message stays.
        val incomingError = error.value
        loadOutgoing(outgoing, error)
        if (error.value.isEmpty()) error.value = incomingError
    }

    Scaffold(
        topBar = { TopAppBar(title = { OrgInvitesScreenLambda1() }, navigationIcon = { BackButtonContent(onBack)() }) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.value) { OrgInvitesTabsContent(selectedTab, incoming) }
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            if (selectedTab.value == 0) {
                val items = incoming.value
                // The empty-state text is drawn above a LazyColumn that still composes, with zero
                // items.
                if (items.isEmpty()) Text("Нет приглашений", modifier = Modifier.padding(16.dp))
                // The callback receives the invite and the accept flag, and passes the shared list
                // and error state on to respondToInvite.
                val item = IncomingInviteItem(items) { inv, accept ->
                    scope.launch { respondToInvite(snackbarHostState, accept, inv, incoming, error) }
                }
                LazyColumn {
                    items(items.size, key = IncomingListKey({ it.inviteId }, items), contentType = IncomingListContentType(IncomingListNoContentType, items)) {
                        item(it)
                    }
                }
            } else {
                val items = outgoing.value
                if (items.isEmpty()) Text("Нет отправленных приглашений", modifier = Modifier.padding(16.dp))
                // Outgoing rows are keyed by inviteId, like the incoming ones.
                LazyColumn { items(items.size, key = { items[it].inviteId }) { OutgoingListItem(items)(this, it) } }
            }
        }
    }
}

/**
 * Takes the value under key from a full getOrgInvites answer; a missing or non-array value gives
 * an empty list, and success clears error. Any exception, including an element that is not a JSON
 * object, sets an error message and returns an empty list.
 */
private suspend fun fetchInvites(key: String, error: MutableState<String>): List<JsonObject> = try {
    val list = (TransportManager.api.getOrgInvites()[key] as? JsonArray ?: JsonArray(emptyList())).map { it.jsonObject }
    error.value = ""
    list
} catch (e: Exception) {
    error.value = "Ошибка: ${e.message}"
    emptyList()
}

/**
 * Missing keys and JSON nulls become an empty string; a nested object or array under the key makes
 * jsonPrimitive throw, outside the catch in fetchInvites.
 */
private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

/**
 * Fields are passed by position; created_at stays the server's raw string.
 */
internal suspend fun loadIncoming(incoming: MutableState<List<IncomingInvite>>, error: MutableState<String>) {
    incoming.value = fetchInvites("incoming", error).map {
        IncomingInvite(it.s("invite_id"), it.s("org_name"), it.s("inviter_name"), it.s("position"), it.s("department"), it.s("created_at"))
    }
}

/**
 * The same mapping for sent invites, with org_id, target_name and status kept as raw strings.
 */
private suspend fun loadOutgoing(outgoing: MutableState<List<OutgoingInvite>>, error: MutableState<String>) {
    outgoing.value = fetchInvites("outgoing", error).map {
        OutgoingInvite(it.s("invite_id"), it.s("org_id"), it.s("org_name"), it.s("target_name"), it.s("position"), it.s("status"), it.s("created_at"))
    }
}

@Composable
internal fun OrgInvitesScreenLambda1(): Unit {
    Text("Приглашения в организации")
}

@Composable
internal fun OrgInvitesScreenLambda2(): Unit {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}

@Composable
internal fun OrgInvitesScreenLambda3(): Unit {
    Text("Отправленные")
}

// Content of a Button
@Composable
internal fun RowScope.OrgInvitesScreenLambda4(): Unit {
    Text("Принять")
}

// Content of an OutlinedButton
@Composable
internal fun RowScope.OrgInvitesScreenLambda5(): Unit {
    Text("Отклонить")
}
