/*
 * Shows the subscriptions that point at this chat and lets the owner cut any of them off. reload
 * fetches the list from ApiEndpoints and replaces the contents of subs. Two effects keyed on
 * chatId start that reload and re-run it on matching BroadcastEventBus events. The body picks a
 * spinner, error, empty text or list from subs, loading and error. A row click stores its DTO in
 * confirmForce, which opens the dialog. Confirming calls the server and then drops that entry from
 * subs locally.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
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
 * Список подписок НА ЭТОТ чат как-то-канал. Owner видит, кто
 * подключил его чат к своим трансляциям, и может форс-снять
 * любую подписку. После force-unsubscribe уже доставленные посты
 * остаются у подписчика.
 *
 * События подключения/отключения из BroadcastEventBus тоже триггерят
 * перезагрузку — owner видит «у кого-то только что появилось» сразу.
 */
@Composable
fun IncomingSubscriptionsScreen(chatId: String, onBack: () -> Unit) {
    // Snapshot list mutated in place: reload swaps its whole contents, and a force-unsubscribe
    // removes single entries, so both paths recompose the list.
    val subs = remember { mutableStateListOf<BroadcastSubscriptionDto>() }
    // Starts true so the first frame shows the spinner instead of the "nobody subscribed" text
    // before any request has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means the confirmation dialog is open for this subscription; null hides it.
    var confirmForce by remember { mutableStateOf<BroadcastSubscriptionDto?>(null) }
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // Уже показанный список остаётся на экране и при ошибке загрузки.
    suspend fun reload() {
        // The spinner only shows while subs is empty, so a refresh over an already filled list
        // does not blank it.
        loading = true
        try {
            val resp = ApiEndpoints.broadcastListSubscriptionsIncoming(chatId)
            // The old entries are cleared only after the request returned, so a failing request
            // keeps the previous rows.
            subs.clear()
            subs.addAll(resp)
            error = null
        } catch (e: Exception) {
            // Error text only shows when subs is empty, so a failed refresh over a non-empty list
            // keeps the old rows with no message.
            error = BroadcastFormat.mapError(e.message)
        } finally {
            // Runs on success and failure alike, so loading never stays stuck at true after a
            // completed attempt.
            loading = false
        }
    }

    // Restarts when chatId changes: the previous chat's rows are dropped so the spinner shows, and
    // any open dialog is closed so it cannot act on the old chat's subscription.
    LaunchedEffect(chatId) {
        subs.clear()
        confirmForce = null
        reload()
    }
    // Collects for as long as chatId stays the same and restarts with the new id, so the
    // Subscribed filter always compares against the current chat.
    LaunchedEffect(chatId) {
        BroadcastEventBus.events.collect { ev ->
            when (ev) {
                is BroadcastEvent.Subscribed -> if (ev.sourceChatId == chatId) {
                    reload()
                }
                is BroadcastEvent.Unsubscribed -> {
                    // отписка может касаться любого чата — перезагружаем без проверки.
                    reload()
                }
                else -> {}
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Кто на меня подписан") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Branch order matters. While loading with nothing shown, the spinner wins over a
            // stale error. After a failed first load, the error shows. After a successful empty
            // load, the empty text shows. Any non-empty list wins over both loading and error.
            when {
                loading && subs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
                }
                error != null && subs.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Ошибка: $error", color = MaterialTheme.colorScheme.error)
                }
                subs.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text(
                        "На наши трансляции ещё никто не подписан",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // Keying by id keeps each row's identity when another entry is removed by a
                    // force-unsubscribe.
                    items(subs, key = { it.id }) { sub ->
                        SubscriberRow(sub, onForceUnsubscribeClick = { confirmForce = sub })
                        HorizontalDivider()
                    }
                }
            }
        }
    }

    // Drawn outside the Scaffold, on top of everything, for as long as confirmForce holds a
    // target.
    confirmForce?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmForce = null },
            title = { Text("Отключить подписку?") },
            text = {
                Text(
                    "Подписка чата «${target.destinationChatId}» будет принудительно " +
                        "отключена. Уже доставленные посты останутся у подписчика."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmForce = null
                    scope.launch {
                        // The dialog was already closed before launch, while target stays captured
                        // by the lambda. The coroutine runs in the composition scope and stops if
                        // the screen leaves composition.
                        try {
                            ApiEndpoints.broadcastForceUnsubscribe(target.id)
                            // Removed locally only after the server call succeeds; no reload is
                            // made, and every entry with that id is dropped.
                            subs.removeAll { it.id == target.id }
                            snack.showSnackbar("Подписка прервана")
                        } catch (e: Exception) {
                            // On failure the list is left untouched and only the mapped error
                            // message is shown.
                            snack.showSnackbar("Ошибка: ${BroadcastFormat.mapError(e.message)}")
                        }
                    }
                }) { Text("Отключить") }
            },
            dismissButton = {
                TextButton(onClick = { confirmForce = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * One row per subscription. The text column takes weight 1f of the width, so the button keeps its
 * natural size at the row's end. The button only reports the click; the confirmation and the
 * server call stay with the caller.
 */
@Composable
private fun SubscriberRow(dto: BroadcastSubscriptionDto, onForceUnsubscribeClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            // Shows the destination chat and topic ids as they come in the DTO, joined by a slash.
            Text(
                "${dto.destinationChatId} / ${dto.destinationTopicId}",
                color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(2.dp))
            // The subscription time is formatted through BroadcastFormat.postedAt.
            Text(
                "Подписан: ${BroadcastFormat.postedAt(dto.subscribedAt)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
            )
        }
        OutlinedButton(onClick = onForceUnsubscribeClick) { Text("Отключить") }
    }
}
