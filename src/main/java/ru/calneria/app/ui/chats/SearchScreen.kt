/*
 * Implements a search screen with a query field and three tabs (people, chats, messages), each
 * backed by its own API search call and its own result list. Typing cancels the pending search job
 * and, after a 300 ms pause, searches the trimmed text for the selected tab. Switching tabs
 * re-runs the current query at once through a LaunchedEffect. Both paths share `job` and
 * `isSearching`, so each new search cancels the previous one. Each tab composable shows the first
 * case that applies, in order: a hint, a spinner, an empty message, or the list.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.RecipientRequest
import ru.calneria.app.data.api.UserSearchResult

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onOpenDm: (chatId: String, recipientUsername: String) -> Unit,
    onOpenChat: (chatId: String, name: String, type: String) -> Unit = { _, _, _ -> },
    onOpenChatAtMessage: (chatId: String, name: String, type: String, messageId: String) -> Unit = { _, _, _, _ -> }
) {
    var query by remember { mutableStateOf("") }
    // The state holder is kept separately from the delegated `selectedTab` because TabRowContent
    // receives the holder itself and changes the tab by writing to it.
    val selectedTabState = remember { mutableIntStateOf(0) }
    var selectedTab by selectedTabState
    // The list order must match the indices 0, 1 and 2 used in every `when (selectedTab)` branch
    // below.
    val tabs = listOf("Люди", "Чаты", "Сообщения")

    // Результаты — разные типы данных
    var users by remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
    // Each tab keeps its own list, so a search replaces only the list of the tab that was active
    // when it ran.
    var chats by remember { mutableStateOf<List<ChatSearchHit>>(emptyList()) }
    var messageHits by remember { mutableStateOf<List<MessageSearchHit>>(emptyList()) }

    // This flag is shared by all three tabs. A search job sets it to true when it starts, and it
    // is reset either by the job finishing or by the short-query branch.
    var isSearching by remember { mutableStateOf(false) }
    // Only the people tab uses `isCreating` and `errorText`, to show the progress and outcome of
    // opening a DM.
    var isCreating by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // This holds the latest search coroutine, so both the text-field handler and the tab effect
    // can cancel it before starting another.
    var job by remember { mutableStateOf<Job?>(null) }

    // When the tab changes, the current query is searched again for the new tab.
    LaunchedEffect(selectedTab) {
        val raw = query.trim()
        // This uses the same two-character threshold as the text field, applied after trimming.
        // For example, " a " becomes "a", which has length 1, so no search runs.
        if (raw.length < 2) return@LaunchedEffect
        job?.cancel()
        job = scope.launch {
            isSearching = true
            try {
                // Only the selected tab's list is assigned. The other two keep whatever they held
                // before.
                when (selectedTab) {
                    0 -> users = ApiClient.api.searchUsers(raw).results
                    1 -> chats = ApiClient.api.searchChats(raw).items
                    2 -> messageHits = ApiClient.api.searchMessages(raw).items
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps a cancelled job from falling into the generic handler, which
                // would clear every list and set `isSearching` to false while the newer job is
                // still running.
                throw e
            } catch (e: Exception) {
                // Any other failure clears all three lists, so the tab shows its "nothing found"
                // text. Search errors never set `errorText`.
                users = emptyList()
                chats = emptyList()
                messageHits = emptyList()
            }
            // This line is reached only on success or a non-cancellation failure. A cancelled job
            // leaves the flag for its replacement to manage.
            isSearching = false
        }
    }

    Scaffold(
        topBar = { Column {
            CenterAlignedTopAppBar(
                title = {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { q ->
                            query = q
                            job?.cancel()
                            // Пустой/короткий запрос → моментально чистим все списки,
                            // чтоб не мигали старые результаты если перепшли черновик.
                            if (q.trim().length < 2) {
                                users = emptyList()
                                chats = emptyList()
                                messageHits = emptyList()
                                // The cancelled job will never reach its own reset, so the flag is
                                // cleared here.
                                isSearching = false
                                return@OutlinedTextField
                            }
                            job = scope.launch {
                                isSearching = true
                                // Each keystroke cancels the job during this delay, so only the
                                // text that stays unchanged for 300 ms is sent. For example,
                                // typing "ab" and then "abc" within 300 ms sends one request for
                                // "abc".
                                delay(300)  // 300ms debounce
                                try {
                                    // The search uses `q` captured from this keystroke, but
                                    // `selectedTab` is read after the delay, so a tab switch
                                    // during the pause changes which endpoint is called.
                                    val raw = q.trim()
                                    when (selectedTab) {
                                        0 -> users = ApiClient.api.searchUsers(raw).results
                                        1 -> chats = ApiClient.api.searchChats(raw).items
                                        2 -> messageHits = ApiClient.api.searchMessages(raw).items
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    users = emptyList()
                                    chats = emptyList()
                                    messageHits = emptyList()
                                }
                                isSearching = false
                            }
                        },
                        placeholder = { Text("Поиск…") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(end = 8.dp)
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.titleLarge) }
                }
            )
            // TabRow gets the index, while the tab content gets the holder so it can write a new
            // selection, which in turn triggers the LaunchedEffect above.
            TabRow(selectedTabIndex = selectedTab) { TabRowContent(tabs, selectedTabState)() }
        } }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Any index outside 0–2 falls through to PlaceholderTab.
            when (selectedTab) {
                0 -> PeopleTab(
                    query = query, users = users, isSearching = isSearching,
                    isCreating = isCreating, errorText = errorText,
                    onUserClick = { user ->
                        isCreating = true; errorText = null
                        scope.launch {
                            try {
                                val dm = ApiClient.api.createDm(RecipientRequest(user.username))
                                isCreating = false
                                // `isCreating` is reset before navigating. If the returned
                                // recipient username is blank, the clicked user's username is
                                // passed instead.
                                onOpenDm(dm.id, dm.recipient.username.ifBlank { user.username })
                            } catch (e: Exception) {
                                isCreating = false
                                // Any exception from `createDm` ends up here. Its message is
                                // shown, or a fixed fallback text if the message is null.
                                errorText = e.message ?: "Не удалось открыть диалог"
                            }
                        }
                    }
                )
                1 -> ChatsTab(
                    query = query, chats = chats, isSearching = isSearching,
                    onChatClick = { hit -> onOpenChat(hit.id, hit.name, hit.type) }
                )
                2 -> MessagesTab(
                    query = query, hits = messageHits, isSearching = isSearching,
                    onMessageClick = { hit ->
                        // Открываем чат и потом скроллим к конкретному сообщению; имя и тип
                        // чата берём из списка чатов
                        scope.launch {
                            // The whole chat list is fetched just to find this hit's chat by id. A
                            // failure or a missing id both yield null.
                            val chat = try { ApiEndpoints.getChats().find { it.id == hit.chatId } } catch (_: Exception) { null }
                            // If no chat was found, the defaults "Чат" and "group" are passed
                            // along with the chat id and message id.
                            onOpenChatAtMessage(hit.chatId, chat?.name ?: "Чат", chat?.chatType ?: "group", hit.id)
                        }
                    }
                )
                else -> PlaceholderTab()
            }
        }
    }
}

/* ── Таб «Люди» ── */
@Composable
private fun PeopleTab(
    query: String, users: List<UserSearchResult>,
    isSearching: Boolean, isCreating: Boolean, errorText: String?,
    onUserClick: (UserSearchResult) -> Unit
) {
    // The progress bar and error text stay above whichever of the hint, spinner, empty text or
    // list is chosen below.
    Column(Modifier.fillMaxSize()) {
        if (isCreating) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (errorText != null) Text(errorText, color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodySmall)
        // The length here is checked without trimming, unlike the search threshold. For example,
        // "a " has length 2 here but trims to 1, so no search runs and the empty-result text
        // appears instead of the hint.
        if (query.length < 2) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Введите имя для поиска", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        } else if (isSearching) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (users.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Никого не найдено", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // User ids serve as lazy-list keys, so they must be unique within the results.
                items(users, key = { it.id }) { r ->
                    ListItem(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !isCreating) { onUserClick(r) },
                        headlineContent = { Text(r.displayName, style = MaterialTheme.typography.bodyLarge) },
                        supportingContent = { Text("@${r.username}", style = MaterialTheme.typography.bodySmall) },
                        overlineContent = if (r.isContact) ({ Text("контакт", style = MaterialTheme.typography.labelSmall) }) else null
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun PlaceholderTab() {
    // This is shown for any tab index without its own content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("В разработке", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ChatsTab(
    query: String, chats: List<ChatSearchHit>, isSearching: Boolean,
    onChatClick: (ChatSearchHit) -> Unit
) {
    // The early returns give the same order of precedence as PeopleTab: hint, then spinner, then
    // empty text, then the list. The length check is likewise untrimmed.
    if (query.length < 2) { EmptyHint("Введите название чата для поиска"); return }
    if (isSearching) { CenterProgress(); return }
    if (chats.isEmpty()) { EmptyHint("Ничего не найдено"); return }
    LazyColumn(Modifier.fillMaxSize()) {
        // The chat type is mapped to a Russian label for "channel", "group" and "dm". Any other
        // value is shown as it is.
        items(chats, key = { it.id }) { chat ->
            ListItem(
                modifier = Modifier.fillMaxWidth().clickable { onChatClick(chat) },
                headlineContent = { Text(chat.name, style = MaterialTheme.typography.bodyLarge) },
                supportingContent = {
                    val verb = when (chat.type) {
                        "channel" -> "канал"
                        "group" -> "группа"
                        "dm" -> "диалог"
                        else -> chat.type
                    }
                    Text("$verb · ${chat.membersCount} участников", style = MaterialTheme.typography.bodySmall)
                },
                overlineContent = { Text("#${chat.slug}", style = MaterialTheme.typography.labelSmall) }
            )
            HorizontalDivider()
        }
    }
}

@Composable
private fun MessagesTab(
    query: String, hits: List<MessageSearchHit>, isSearching: Boolean,
    onMessageClick: (MessageSearchHit) -> Unit
) {
    // This follows the same untrimmed threshold and order of early returns as ChatsTab.
    if (query.length < 2) { EmptyHint("Введите текст для поиска"); return }
    if (isSearching) { CenterProgress(); return }
    if (hits.isEmpty()) { EmptyHint("Ничего не найдено"); return }
    LazyColumn(Modifier.fillMaxSize()) {
        // Message ids are used as keys and must be unique among the hits.
        items(hits, key = { it.id }) { m ->
            ListItem(
                modifier = Modifier.fillMaxWidth().clickable { onMessageClick(m) },
                headlineContent = { Text(m.text, style = MaterialTheme.typography.bodyLarge, maxLines = 2) },
                supportingContent = {
                    val isoTs = m.createdAt
                    val dateLabel = try {
                        // The timestamp is parsed as an ISO offset date-time, converted to the
                        // device's time zone and formatted as "d MMM, HH:mm". If parsing fails,
                        // the raw `createdAt` string is shown instead.
                        java.time.OffsetDateTime.parse(isoTs)
                            .atZoneSameInstant(java.time.ZoneId.systemDefault())
                            .format(java.time.format.DateTimeFormatter.ofPattern("d MMM, HH:mm"))
                    } catch (_: Exception) { isoTs }
                    Text(dateLabel, style = MaterialTheme.typography.bodySmall)
                }
            )
            HorizontalDivider()
        }
    }
}

/**
 * This centres a muted text in all the available space, and the chat and message tabs use it for
 * their hint and empty states.
 */
@Composable private fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * This centres a spinner in all the available space, and the chat and message tabs use it while
 * `isSearching` is true.
 */
@Composable private fun CenterProgress() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
