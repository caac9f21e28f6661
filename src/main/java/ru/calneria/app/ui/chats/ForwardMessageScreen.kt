/*
 * Lets the user choose one or more chats to forward a message to, then hands the choice to the
 * top-bar actions. The chat list loads in a LaunchedEffect keyed on a reload counter, and a retry
 * bumps that counter. The screen shows an error with retry, a spinner, an empty note or a list of
 * rows. The `selected` id list and the `sending` flag are shared by the title, the top-bar actions
 * and every row, so a change made in one place recomposes the others.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem

/** Пересылка сообщения [messageId]: выбор одного или нескольких чатов, кроме исходного. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardMessageScreen(sourceChatId: String, messageId: String, onBack: () -> Unit) {
    // Captured here only so it can be handed to the top-bar actions.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot state list, so adding or removing an id recomposes the title and the rows that
    // read it.
    val selected = remember { mutableStateListOf<String>() }
    // Kept as a MutableState object rather than a delegated var, so the actions and rows receive
    // the same holder and can read or write it.
    val sending = remember { mutableStateOf(false) }
    // Null means the load has not finished, which is what separates the spinner from the "Нет
    // чатов" state.
    var chats by remember { mutableStateOf<List<ChatItem>?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // Key of the LaunchedEffect below: each increment cancels any running load and starts a new
    // one.
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) {
        // Any exception leaves chats as an empty list with loadError set, so the error branch has
        // to be checked before the empty branch.
        chats = try { ApiEndpoints.getChats() } catch (_: Exception) { loadError = true; emptyList() }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ForwardMessageTitle(selected)() },
                navigationIcon = { ForwardMessageBackButton(onBack)() },
                actions = { ForwardMessageTopBarActions(selected, scope, sending, context, onBack, messageId)(this) },
            )
        },
    ) { padding ->
        val items = chats
        // The branches are tried in order, and loadError comes first because a failed load also
        // produces an empty, non-null list.
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                loadError -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Не удалось загрузить чаты")
                    // Resets chats to null so the spinner shows while reloading, then bumps reload
                    // to restart the effect.
                    TextButton(onClick = { loadError = false; chats = null; reload++ }) { Text("Повторить") }
                }
                // `items` is a local val copy of the delegated `chats`, which lets Kotlin
                // smart-cast it to non-null in the branches below.
                items == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                items.isEmpty() -> Text("Нет чатов", Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys come from chat ids, and LazyColumn throws if two items share a key, so
                    // duplicate ids from the server would fail here.
                    items(
                        items.size,
                        key = ForwardMessageItemKey({ it.id }, items),
                        contentType = ForwardMessageItemContentType(ForwardMessageNullKey, items),
                    ) { ForwardMessageItemContent(items, sourceChatId, selected, sending)(this, it) }
                }
            }
        }
    }
}

/** Строка чата в выборе: отметка, название и тип; исходный чат и чаты во время отправки недоступны. */
@Composable
internal fun ForwardChatRow(chat: ChatItem, disabled: Boolean, isSelected: Boolean, onToggle: () -> Unit) {
    // When disabled, the row ignores taps and is drawn at half opacity.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !disabled, onClick = onToggle)
            .alpha(if (disabled) 0.5f else 1f).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onCheckedChange the checkbox is only a display, so the row's clickable
        // handles every toggle.
        Checkbox(checked = isSelected, onCheckedChange = null)
        Spacer(Modifier.width(12.dp))
        Column {
            // A null or blank name falls back to "Чат".
            Text(chat.name?.takeIf { it.isNotBlank() } ?: "Чат", style = MaterialTheme.typography.bodyLarge)
            // Any chatType other than "direct" or "channel", null included, is shown as "Группа".
            Text(
                when (chat.chatType) {
                    "direct" -> "Личный чат"
                    "channel" -> "Канал"
                    else -> "Группа"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** «чат», «чата» или «чатов» по числу: 1 чат, 3 чата, 5 чатов, 11 чатов, 21 чат. */
internal fun chatWord(n: Int): String = when {
    // The 11–14 check must come first: 11 gives "чатов", not "чат", and 112 gives "чатов" via 112
    // % 100 = 12. For 22, 22 % 100 = 22 is not in 11..14 and 22 % 10 = 2, giving "чата". 0 and
    // negatives fall through to "чатов".
    n % 100 in 11..14 -> "чатов"
    n % 10 == 1 -> "чат"
    n % 10 in 2..4 -> "чата"
    else -> "чатов"
}
