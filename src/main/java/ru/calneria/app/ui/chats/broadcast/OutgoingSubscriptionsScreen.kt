/*
 * Shows which broadcast sources one destination chat is subscribed to and lets the user cancel a
 * subscription. The screen keeps the fetched rows, a loading flag, an error text and a pending
 * confirmation in remembered Compose state. A suspend reload fetches the list from ApiEndpoints
 * and replaces the rows. Two effects keyed on chatId do the first load and then reload whenever
 * the event bus reports a subscribe or unsubscribe for this chat. Unsubscribing goes through a
 * confirmation dialog, then an API call whose success removes the row locally and shows a
 * snackbar.
 */
package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.calneria.app.data.BroadcastEvent
import ru.calneria.app.data.BroadcastEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BroadcastSubscriptionDto

/**
 * Список исходящих подписок этого чата-приёмника: на какие источники
 * он сейчас подписан. Можно отписаться.
 */
@Composable
fun OutgoingSubscriptionsScreen(
    chatId: String,
    onBack: () -> Unit,
) {
    // A snapshot-state list, so that clearing, adding or removing items recomposes the LazyColumn
    // without replacing the list object.
    val subs = remember { mutableStateListOf<BroadcastSubscriptionDto>() }
    var isLoading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // When non-null, the confirmation dialog is shown for this subscription. It is cleared on
    // dismiss, on confirm and when chatId changes.
    var confirmUnsub by remember { mutableStateOf<BroadcastSubscriptionDto?>(null) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // On failure the previous rows are kept and only errorText changes. The finally block resets
    // isLoading on every exit path, including cancellation of the calling effect.
    suspend fun reload() {
        isLoading = true
        try {
            try {
                val list = ApiEndpoints.broadcastListSubscriptionsOutgoing(chatId)
                // Replaces the whole contents in one step, so rows deleted on the server disappear
                // and new ones appear.
                subs.clear(); subs.addAll(list)
                errorText = null
            } catch (e: Exception) {
                errorText = BroadcastFormat.mapError(e.message)
            }
        } finally {
            isLoading = false
        }
    }

    // Restarts whenever chatId changes. Clearing first keeps the previous chat's rows off screen,
    // so the spinner shows until the new list arrives, and a dialog opened for the old chat is
    // dropped.
    LaunchedEffect(chatId) {
        subs.clear()
        confirmUnsub = null
        reload()
    }

    // Runs apart from the initial load because collect never returns. It is cancelled when the
    // screen leaves composition or chatId changes. Published posts do not change the subscription
    // list, so they are ignored.
    LaunchedEffect(chatId) {
        BroadcastEventBus.events.collect { e ->
            when (e) {
                is BroadcastEvent.Subscribed -> if (e.destinationChatId == chatId) reload()
                is BroadcastEvent.Unsubscribed -> if (e.destinationChatId == chatId) reload()
                is BroadcastEvent.PostPublished -> {}
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Подписки этого чата", color = MaterialTheme.colorScheme.onSurface) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The spinner and error branches apply only while the list is empty. Example: if a
            // background reload fails while three rows are shown, the three rows stay visible and
            // the error text is not displayed. A reload with rows present likewise shows no
            // spinner.
            when {
                isLoading && subs.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
                    }
                }
                errorText != null && subs.isEmpty() -> {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("Ошибка: $errorText", color = MaterialTheme.colorScheme.error)
                    }
                }
                subs.isEmpty() -> {
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text(
                            "Этот чат ни на что не подписан",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Keying by id keeps each row's identity when another row is removed.
                    items(subs, key = { it.id }) { s ->
                        SubscriptionRow(s, onUnsubscribeClick = { confirmUnsub = s })
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // Captures the subscription as s, so the confirm action still has it after confirmUnsub is set
    // to null.
    confirmUnsub?.let { s ->
        AlertDialog(
            onDismissRequest = { confirmUnsub = null },
            title = { Text("Отписаться?") },
            text = { Text("Вы больше не будете получать посты.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnsub = null
                    scope.launch {
                        // The row is removed only after the server call returns. On an exception
                        // the row stays and the mapped error goes to the snackbar.
                        try {
                            ApiEndpoints.broadcastUnsubscribe(s.id)
                            // Matches by id and does nothing if a reload has already dropped the
                            // row.
                            subs.removeAll { it.id == s.id }
                            snack.showSnackbar("Отписались")
                        } catch (e: Exception) {
                            snack.showSnackbar("Ошибка: ${BroadcastFormat.mapError(e.message)}")
                        }
                    }
                }) { Text("Отписаться", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnsub = null }) { Text("Отмена") }
            }
        )
    }
}

/**
 * Shows the source chat id and topic id, plus the formatted subscription time. The button only
 * reports the click, and the parent decides what happens next.
 */
@Composable
private fun SubscriptionRow(s: BroadcastSubscriptionDto, onUnsubscribeClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the text column all the width the button leaves, so long ids never
        // squeeze the button.
        Column(Modifier.weight(1f)) {
            Text(
                "${s.sourceChatId} / ${s.sourceTopicId}",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "Подписано: ${BroadcastFormat.postedAt(s.subscribedAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        OutlinedButton(onClick = onUnsubscribeClick) { Text("Отписаться") }
    }
}
