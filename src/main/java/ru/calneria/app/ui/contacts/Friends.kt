/*
 * Shows the user's friends and their incoming and outgoing friend requests in three tabs, and lets
 * the user remove a friend or accept or reject a request. FriendsScreen owns all of the state as
 * remembered holders and hands the holders themselves to the top-level reload. reload launches a
 * coroutine in the screen's scope, calls the TransportManager api endpoint for the selected tab,
 * maps its JSON array into FriendItem or FriendRequestItem values, and writes them back, which
 * recomposes the screen. Every action calls its api method and then reload, so the lists are only
 * ever replaced with server data and never edited locally.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Needs only a back callback, because it fetches directly through TransportManager.api and uses no
 * view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(onBack: () -> Unit) {
    // Cancelled when the screen leaves composition, together with any load or action still running
    // in it. Loads therefore outlive a tab switch but not the screen.
    val scope = rememberCoroutineScope()
    // Selected tab index, from 0 to 2. It is passed to reload as a holder, so reload reads the
    // current value through intValue after its coroutine starts, not the value at call time.
    val tabState = remember { mutableIntStateOf(0) }
    // Each list is replaced whole by reload. All three start empty until their tab is first
    // loaded.
    val friendsState = remember { mutableStateOf<List<FriendItem>>(emptyList()) }
    val incomingState = remember { mutableStateOf<List<FriendRequestItem>>(emptyList()) }
    val outgoingState = remember { mutableStateOf<List<FriendRequestItem>>(emptyList()) }
    // Set true by reload before its coroutine starts and cleared in its finally block, so the
    // spinner covers the whole request.
    val isLoadingState = remember { mutableStateOf(false) }
    // Holds the text shown after "Ошибка: ". It is written by reload on a failed load and by the
    // action handlers on a failed call, and cleared at the start of every reload.
    val errorState = remember { mutableStateOf<String?>(null) }
    var tab by tabState
    val friends by friendsState
    val incoming by incomingState
    val outgoing by outgoingState
    val isLoading by isLoadingState
    val error by errorState

    // This only starts a coroutine and returns at once, so code after reload() does not wait for
    // the list. A failed load is caught inside reload, not by a caller's runCatching.
    fun reload() = reload(scope, isLoadingState, errorState, tabState, friendsState, incomingState, outgoingState)

    // Runs on first composition and on every tab change, so each tab is fetched again whenever it
    // is selected.
    LaunchedEffect(tab) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Друзья") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // selectedTabIndex drives the indicator, so tab must stay within the three tabs
            // declared here.
            TabRow(selectedTabIndex = tab) {
                // Indices 0, 1 and 2 must match the branches in reload and in the list below.
                Tab(selected = tab == 0, onClick = { tab = 0 },
                    text = { Text("Друзья") })
                Tab(selected = tab == 1, onClick = { tab = 1 },
                    text = { Text("Входящие") })
                Tab(selected = tab == 2, onClick = { tab = 2 },
                    text = { Text("Исходящие") })
            }

            when {
                // Loading takes precedence over the error, and the error over the list, so a stale
                // list is hidden while a reload is in flight.
                isLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // The error hides the list and with it every action button, so a reload caused by
                // switching tabs is the only way to clear it here. Tapping the tab that is already
                // selected writes the same value, so the LaunchedEffect key does not change and
                // nothing reloads.
                error != null -> Text(
                    "Ошибка: $error",
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Only the selected tab's list is emitted, while all three lists stay in
                    // memory between switches.
                    when (tab) {
                        0 -> {
                            if (friends.isEmpty()) item {
                                // The placeholder item and items() both run. With an empty list
                                // items() adds nothing, so only the text appears, and when friends
                                // are present the placeholder is skipped.
                                Text("Нет друзей", style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(16.dp))
                            }
                            // LazyColumn requires distinct keys, so userId must be unique within
                            // the friends list.
                            items(friends, key = { it.userId }) { friend ->
                                ListItem(
                                    headlineContent = { Text(friend.displayName) },
                                    supportingContent = { Text(friend.userId) },
                                    leadingContent = {
                                        Surface(shape = androidx.compose.foundation.shape.CircleShape,
                                            color = MaterialTheme.colorScheme.primary,
                                            modifier = Modifier.size(40.dp)) {
                                            Box(contentAlignment = Alignment.Center) {
                                                // Shows the first character in upper case, e.g.
                                                // "анна" gives "А". An empty name leaves the circle
                                                // blank.
                                                Text(friend.displayName.take(1).uppercase(),
                                                    color = MaterialTheme.colorScheme.onPrimary)
                                            }
                                        }
                                    },
                                    trailingContent = {
                                        IconButton(onClick = {
                                            scope.launch {
                                                // A failed delete is shown through the error state
                                                // and the list is left as it is. The reload runs only
                                                // after friendDelete returns without throwing.
                                                runCatching {
                                                    // Friends are removed by user id, whereas requests
                                                    // are answered by request id.
                                                    TransportManager.api.friendDelete(friend.userId)
                                                    // Reloads whichever tab is selected when the delete
                                                    // returns, so if the user switched tabs in the
                                                    // meantime, that tab is fetched instead of friends.
                                                    reload()
                                                }.onFailure { errorState.value = it.message ?: it.toString() }
                                            }
                                        }) { Icon(Icons.Outlined.PersonRemove, "Удалить") }
                                    },
                                )
                                // Drawn inside each item, so a divider also follows the last row.
                                HorizontalDivider()
                            }
                        }
                        1 -> {
                            if (incoming.isEmpty()) item {
                                Text("Нет входящих запросов", style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(16.dp))
                            }
                            // Requests are keyed by the request id, not by the other user's id.
                            items(incoming, key = { it.id }) { req ->
                                ListItem(
                                    headlineContent = { Text(req.displayName) },
                                    supportingContent = { Text(req.userId) },
                                    leadingContent = {
                                        Surface(shape = androidx.compose.foundation.shape.CircleShape,
                                            color = MaterialTheme.colorScheme.secondary,
                                            modifier = Modifier.size(40.dp)) {
                                            // Secondary colors set incoming requests apart from
                                            // friends, which use primary, and from outgoing
                                            // requests, which use surfaceVariant.
                                            Box(contentAlignment = Alignment.Center) {
                                                Text(req.displayName.take(1).uppercase(),
                                                    color = MaterialTheme.colorScheme.onSecondary)
                                            }
                                        }
                                    },
                                    trailingContent = {
                                        Row {
                                            // Accept and reject differ only in the action string
                                            // passed to friendRequestRespond. On failure both
                                            // write the message to errorState, which replaces the
                                            // list with the error.
                                            IconButton(onClick = {
                                                scope.launch {
                                                    runCatching {
                                                        // The call takes the request id rather than the
                                                        // sender's user id. The incoming list reloads only
                                                        // if the call succeeds.
                                                        TransportManager.api.friendRequestRespond(req.id, "accept")
                                                        // Runs only after a successful accept, so the
                                                        // selected tab is fetched again and the request
                                                        // disappears once the server stops returning it.
                                                        reload()
                                                    }.onFailure { errorState.value = it.message ?: it.toString() }
                                                }
                                            }) { Icon(Icons.Outlined.CheckCircle, "Принять") }
                                            IconButton(onClick = {
                                                scope.launch {
                                                    runCatching {
                                                        TransportManager.api.friendRequestRespond(req.id, "reject")
                                                        reload()
                                                    }.onFailure { errorState.value = it.message ?: it.toString() }
                                                }
                                            }) { Icon(Icons.Outlined.Cancel, "Отклонить") }
                                        }
                                    },
                                )
                                HorizontalDivider()
                            }
                        }
                        // Outgoing rows show only the name and the pending label, without the
                        // other user's id.
                        2 -> {
                            if (outgoing.isEmpty()) item {
                                Text("Нет исходящих запросов", style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.padding(16.dp))
                            }
                            // Outgoing requests have no trailing actions, only a pending label.
                            items(outgoing, key = { it.id }) { req ->
                                ListItem(
                                    headlineContent = { Text(req.displayName) },
                                    supportingContent = {
                                        Text("Ожидание…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    },
                                    leadingContent = {
                                        Surface(shape = androidx.compose.foundation.shape.CircleShape,
                                            color = MaterialTheme.colorScheme.surfaceVariant,
                                            modifier = Modifier.size(40.dp)) {
                                            Box(contentAlignment = Alignment.Center) {
                                                // No color is passed here, so the letter takes the
                                                // content color that the Surface provides for
                                                // surfaceVariant.
                                                Text(req.displayName.take(1).uppercase())
                                            }
                                        }
                                    },
                                )
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

// Loads the list for the currently selected tab
internal fun reload(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    tab: MutableIntState,
    friends: MutableState<List<FriendItem>>,
    incoming: MutableState<List<FriendRequestItem>>,
    outgoing: MutableState<List<FriendRequestItem>>,
) {
    // Both flags are set synchronously before the launch, so from the moment reload is called the
    // spinner replaces the list and any earlier error.
    isLoading.value = true
    error.value = null
    // The load runs in the screen's scope, not in the LaunchedEffect's, so switching tabs does
    // not cancel it. It still finishes and writes its own list, but sets error and clears
    // isLoading only if its tab is still the selected one.
    scope.launch {
        // Captured once so the catch and finally blocks can tell whether the user moved to another
        // tab while the request was pending. For example, a load started on tab 1 that ends after
        // a switch to tab 2 still writes the incoming list, but leaves the spinner and the error
        // to tab 2's own load.
        val loadTab = tab.intValue
        try {
            // The tab is read when the coroutine starts, and only that tab's list is replaced.
            // The other two lists keep whatever they last loaded.
            when (tab.intValue) {
                // Each branch suspends on one api call. If that call throws, the assignment is
                // skipped and the list keeps its previous value.
                0 -> {
                    // A missing "friends" key yields an empty list.
                    val data = TransportManager.api.friendList()
                    // For example, {"friends":[{"user_id":"u1","display_name":"Анна"}]} gives one
                    // FriendItem("u1", "Анна", null). A number keeps its text, so "user_id": 42
                    // becomes "42", while JSON null becomes "". If "friends" is present but is not
                    // an array, jsonArray throws and the catch below handles it.
                    friends.value = data["friends"]?.jsonArray?.map {
                        // Every element must be an object, and one non-object element fails
                        // the whole load. Missing text fields become "", and a missing
                        // avatar_id stays null.
                        it.jsonObject.let { f ->
                            FriendItem(
                                userId = f["user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                                displayName = f["display_name"]?.jsonPrimitive?.contentOrNull ?: "",
                                avatarId = f["avatar_id"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                    } ?: emptyList()
                }
                // Incoming requests name the sender in from_user_id, which becomes userId. They
                // are read from the same "requests" key as outgoing requests.
                1 -> {
                    val data = TransportManager.api.friendRequestsIncoming()
                    // Request ids must be unique within the list, because they become the
                    // LazyColumn keys.
                    incoming.value = data["requests"]?.jsonArray?.map {
                        it.jsonObject.let { r ->
                            FriendRequestItem(
                                id          = r["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                userId      = r["from_user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                                displayName = r["display_name"]?.jsonPrimitive?.contentOrNull ?: "",
                                avatarId    = r["avatar_id"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                    } ?: emptyList()
                }
                // Outgoing requests take userId from to_user_id, the user the request was sent to.
                // The rest of the parsing matches the incoming branch.
                2 -> {
                    val data = TransportManager.api.friendRequestsOutgoing()
                    outgoing.value = data["requests"]?.jsonArray?.map {
                        it.jsonObject.let { r ->
                            FriendRequestItem(
                                id          = r["id"]?.jsonPrimitive?.contentOrNull ?: "",
                                userId      = r["to_user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                                displayName = r["display_name"]?.jsonPrimitive?.contentOrNull ?: "",
                                avatarId    = r["avatar_id"]?.jsonPrimitive?.contentOrNull,
                            )
                        }
                    } ?: emptyList()
                }
            }
        } catch (e: Exception) {
            // An exception with a null message leaves error null, so the screen falls through
            // to the list with its previous contents.
            if (tab.intValue == loadTab) error.value = e.message
        } finally {
            // Clearing isLoading only for the current tab keeps the spinner up while the newly
            // selected tab's own load is still running.
            if (tab.intValue == loadTab) isLoading.value = false
        }
    }
}
