/*
 * Shows one support ticket as a conversation and lets the user reply to it. The screen keeps the
 * ticket, its messages, a loading flag and an error text in remembered Compose state. `reload`
 * fills that state from `ApiEndpoints.supportUserViewTicket` on first show, when the user taps
 * retry, and after each message is sent. The body shows a spinner, a full-screen error with a
 * retry button, or the message list with an input bar. When `ticketIsClosed` is true, the input is
 * disabled and a closing note is added to the list. The helpers below format timestamps and map a
 * sender role to a label, colors and a side of the screen.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.SupportTicketModel
import ru.calneria.app.data.api.SupportUserMessage

@Composable
fun SupportTicketScreen(
    ticketId: String,
    navController: NavController,
) {
    // This scope is tied to the composition, so retry and send coroutines are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Each of these states is kept as a `MutableState` object and not only as a delegate. `reload`
    // is a top-level function and needs the holders themselves so that it can write to them.
    val ticketState = remember { mutableStateOf<SupportTicketModel?>(null) }
    var ticket by ticketState
    val messagesState = remember { mutableStateOf<List<SupportUserMessage>>(emptyList()) }
    val messages by messagesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // A local wrapper that binds `reload` to this screen's state holders. The first-load effect,
    // the retry button and the send handler all reach the server through this one path.
    suspend fun reload() = reload(ticketId, loadingState, errorState, ticketState, messagesState)

    // This effect runs on first composition. It runs again whenever `ticketId` changes, and the
    // earlier load is cancelled first.
    LaunchedEffect(ticketId) { reload() }

    // Auto-scroll to latest message whenever list size changes.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // When a ticket exists, the header occupies index 0, so the last message sits one
            // index further down. For example, 3 messages with a loaded ticket scroll to index 3.
            // The closing note after the messages is not scrolled to. The effect is keyed on the
            // message count only, so a reload that returns the same number of messages does not
            // scroll.
            listState.animateScrollToItem(messages.size - 1 + if (ticket != null) 1 else 0)
        }
    }

    // This stays false until a ticket has loaded, so the input is usable during the first load.
    val isClosed = ticket?.let { ticketIsClosed(it) } ?: false

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // The subtitle below prefers `state` over `status` and falls back to "?".
                        // The tier is appended after a " · " separator. For example, a null state,
                        // status "open" and tier "L2" give "open · L2".
                        Text(ticket?.title ?: "Тикет")
                        ticket?.let { t ->
                            val status = t.state ?: t.status ?: "?"
                            val tier = t.tier?.let { " · $it" } ?: ""
                            Text(
                                "$status$tier",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        ru.calneria.app.ui.AppIcon(
                            icon = ru.calneria.app.ui.AppIcons.ArrowBack,
                            contentDescription = "Назад",
                        )
                    }
                },
                actions = {
                    ticket?.let { t ->
                        if (ticketIsClosed(t)) {
                            // This label is shown only after a ticket has loaded and the shared
                            // closed check returns true.
                            Text(
                                "Закрыт",
                                modifier = Modifier.padding(end = 12.dp),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            when {
                // The spinner and the full-screen error are used only while no ticket has loaded.
                // Later reloads keep the list on screen, and any error shows inline under the list
                // instead.
                loading && ticket == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // This branch is reached after a failed first load. `reload` clears `error` when
                // it starts, so a retry swaps this branch for the spinner.
                error != null && ticket == null -> {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Не удалось загрузить: $error",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The retry runs in the composition scope, so leaving the screen cancels
                        // it.
                        OutlinedButton(onClick = { scope.launch { reload() } }) {
                            Text("Перезагрузить")
                        }
                    }
                }
                else -> {
                    Column(Modifier.fillMaxSize()) {
                        LazyColumn(
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            // Lazy list keys must be unique across the whole list. The fixed keys
                            // "header" and "closed_note" therefore must not equal any message id.
                            ticket?.let { t ->
                                item(key = "header") {
                                    TicketHeader(t)
                                }
                            }
                            // Messages are keyed by id, which keeps rows stable across reloads.
                            // LazyColumn does not allow two messages with the same id.
                            items(messages, key = { it.id }) { m ->
                                MessageRow(m)
                            }
                            if (isClosed) {
                                item(key = "closed_note") {
                                    Text(
                                        "Тикет закрыт. Создайте новый тикет, если проблема осталась.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        // This inline error appears only while content is shown, for example after
                        // a failed send or a failed reload. The next reload clears it.
                        error?.let { msg ->
                            Text(
                                msg,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                        }
                        HorizontalDivider()
                        // `navigationBarsPadding` and `imePadding` keep the input row above the
                        // system bar and the on-screen keyboard.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .navigationBarsPadding()
                                .imePadding()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // Text entry stops while the ticket is closed or a send is in flight,
                            // and the draft is kept either way.
                            OutlinedTextField(
                                value = draft,
                                onValueChange = { draft = it },
                                placeholder = {
                                    Text(
                                        if (isClosed) "Тикет закрыт"
                                        else "Сообщение для поддержки…",
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !isClosed && !sending,
                                maxLines = 6,
                            )
                            Spacer(Modifier.width(8.dp))
                            // The click handler repeats the checks behind `enabled` because the
                            // state can change between composition and the tap. `sending` is set
                            // before the coroutine starts, so a second tap cannot post the same
                            // body twice.
                            IconButton(
                                enabled = !isClosed && !sending && draft.isNotBlank(),
                                onClick = {
                                    val body = draft.trim()
                                    if (body.isEmpty() || isClosed || sending) return@IconButton
                                    sending = true
                                    scope.launch {
                                        runCatching {
                                            // Only the trimmed text is sent. Surrounding
                                            // whitespace is dropped, and a draft that is only
                                            // whitespace never gets past the guard.
                                            ApiEndpoints.supportUserSendMessage(ticketId, body)
                                        }.onSuccess {
                                            draft = ""
                                            // `reload` is awaited here, so `sending` stays true
                                            // until the refreshed messages arrive. This also
                                            // clears any earlier error.
                                            reload()
                                        }.onFailure {
                                            // A failed send keeps the draft so the user can tap
                                            // send again. The error text is the exception message
                                            // or "SEND_FAILED".
                                            error = it.message ?: "SEND_FAILED"
                                        }
                                        // This line runs after either outcome and turns the input
                                        // and the send button back on.
                                        sending = false
                                    }
                                },
                            ) {
                                ru.calneria.app.ui.AppIcon(
                                    icon = ru.calneria.app.ui.AppIcons.Send,
                                    contentDescription = "Отправить",
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads the ticket and its messages into the given state holders. `loading` is set and `error`
 * cleared before the request so the screen's branches react at once. A successful result replaces
 * both values. Failures keep whatever was shown before.
 */
internal suspend fun reload(
    ticketId: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ticket: MutableState<SupportTicketModel?>,
    messages: MutableState<List<SupportUserMessage>>,
) {
    loading.value = true
    error.value = null
    try {
        val pair = ApiEndpoints.supportUserViewTicket(ticketId)
        // A null result leaves the previous ticket and messages in place, and sets an error only
        // when no ticket has loaded yet. `loading` still drops to false in `finally`.
        if (pair != null) {
            ticket.value = pair.first
            messages.value = pair.second
        } else if (ticket.value == null) {
            error.value = "NOT_FOUND"
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends as cancelled instead of being recorded as
        // a load error. `finally` still resets `loading`.
        throw e
    } catch (e: Exception) {
        // Any other failure keeps the previous ticket and messages and stores the exception
        // message, or "UNKNOWN" when the message is null.
        error.value = e.message ?: "UNKNOWN"
    } finally {
        loading.value = false
    }
}

/** «DD.MM.YYYY HH:MM» из ISO-времени; пустая строка для null. */
internal fun formatIsoShort(iso: String?): String {
    // An empty string gives an empty result, the same as null.
    if (iso.isNullOrEmpty()) return ""
    // The pattern is searched anywhere in the text and only the first match is used. Seconds,
    // fractions and any zone suffix are ignored, and no time-zone conversion happens. Text that
    // does not match is returned unchanged.
    val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2})").find(iso) ?: return iso
    // The captured groups are year, month, day, hour and minute. They are rearranged into
    // day.month.year hour:minute, all zero-padded as in the input.
    return "${m.groupValues[3]}.${m.groupValues[2]}.${m.groupValues[1]} ${m.groupValues[4]}:${m.groupValues[5]}"
}

/**
 * Draws the summary card that sits at index 0 of the message list. It shows the category label, an
 * optional subject line, the creation time and an optional final decision.
 */
@Composable
internal fun TicketHeader(t: SupportTicketModel) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            Text(
                "Категория: ${SupportCategories.label(t.category)}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The subject line appears only when `subjectKind` has visible text. `subjectId`, when
            // not null, is appended after " · ".
            if (!t.subjectKind.isNullOrBlank()) {
                Text(
                    "Объект: ${t.subjectKind}${t.subjectId?.let { " · $it" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // When `createdAt` is null or empty, this line shows the label followed by nothing.
            Text(
                "Создан: ${formatIsoShort(t.createdAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The decision block appears only for a non-blank `finalDecision`. The spacer above it
            // is added only in that case.
            if (!t.finalDecision.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Решение: ${t.finalDecision}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Draws one message bubble, with its color, label and side taken from `roleStyle`. Only the user's
 * own messages line up at the end of the row.
 */
@Composable
internal fun MessageRow(m: SupportUserMessage) {
    // `roleStyle` returns four parts, unpacked in order: label, container color, content color and
    // whether the message is the user's own.
    val (labelStr, containerColor, contentColor, isMine) = roleStyle(m.senderRole)

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = containerColor,
            modifier = Modifier.padding(vertical = 2.dp),
        ) {
            Column(Modifier.padding(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The sender label is drawn at 80% opacity and the timestamp at 60%, so the
                    // message body stays the most prominent text.
                    Text(
                        labelStr,
                        color = contentColor.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        formatIsoShort(m.createdAt),
                        color = contentColor.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    m.body,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * This function is composable because it reads `MaterialTheme` colors. The role is lowercased
 * first, so "L1" and "l1" match the same branch. An unknown role is shown as its raw text, and a
 * blank role falls back to a fixed system label. Both use the L1 colors and the start side.
 */
@Composable
private fun roleStyle(role: String): RoleStyle = when (role.lowercase()) {
    "reporter", "user" -> RoleStyle(
        "Вы",
        MaterialTheme.colorScheme.primaryContainer,
        MaterialTheme.colorScheme.onPrimaryContainer,
        true,
    )
    "l1" -> RoleStyle(
        "Поддержка L1",
        MaterialTheme.colorScheme.surfaceVariant,
        MaterialTheme.colorScheme.onSurfaceVariant,
        false,
    )
    "l2" -> RoleStyle(
        "Поддержка L2",
        MaterialTheme.colorScheme.tertiaryContainer,
        MaterialTheme.colorScheme.onTertiaryContainer,
        false,
    )
    "auditor" -> RoleStyle(
        "Аудитор",
        MaterialTheme.colorScheme.secondaryContainer,
        MaterialTheme.colorScheme.onSecondaryContainer,
        false,
    )
    "verkhovnyi", "verkhovnyi_auditor" -> RoleStyle(
        "Верховный аудитор",
        MaterialTheme.colorScheme.errorContainer,
        MaterialTheme.colorScheme.onErrorContainer,
        false,
    )
    else -> RoleStyle(
        role.ifBlank { "Система" },
        MaterialTheme.colorScheme.surfaceVariant,
        MaterialTheme.colorScheme.onSurfaceVariant,
        false,
    )
}
