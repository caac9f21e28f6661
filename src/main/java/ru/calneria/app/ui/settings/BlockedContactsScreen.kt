/*
 * Shows the user's blacklist fetched from the server and lets each entry be unblocked. One local
 * reload function fills the users and error state. It runs once when the screen enters composition
 * and again after each successful unblock. A null users value means nothing has loaded yet, which
 * keeps the empty-list notice hidden before the first answer and after a failed first load.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Чёрный список: заблокированные пользователи и разблокировка. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlockedContactsScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val users = remember { mutableStateOf<List<BlockedUser>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        try {
            // A missing or non-array "blocked" field becomes an empty list through orEmpty, so it
            // shows as an empty blacklist rather than as an error.
            val arr = TransportManager.api.getBlacklist()["blocked"] as? JsonArray
            users.value = arr.orEmpty().filterIsInstance<JsonObject>().mapNotNull { o ->
                val id = o["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                BlockedUser(id, o["display_name"]?.jsonPrimitive?.contentOrNull ?: id, o["avatar_id"]?.jsonPrimitive?.contentOrNull)
            }
            error.value = null
        } catch (e: Exception) {
            // On failure users keeps its previous value, so a list already shown stays on screen
            // under the error text.
            error.value = e.message ?: e.toString()
        }
    }

    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(title = blockedContactsTitle, navigationIcon = { IconButton(onClick = onBack, content = blockedContactsBackIcon) })
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            error.value?.let { item { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
            val list = users.value.orEmpty()
            // Tests the raw value rather than list, so the notice appears only after a load
            // succeeded with zero entries.
            if (users.value != null && list.isEmpty()) {
                item { Text("Список пуст", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            // userId is the item key, so each id may appear only once in the list.
            items(list.size, key = { list[it].userId }) { i ->
                val u = list[i]
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(u.displayName, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    TextButton(
                        onClick = {
                            scope.launch {
                                try {
                                    // The server call comes first; if it throws, the local
                                    // blockedSet and the list stay unchanged and the message goes
                                    // to error.
                                    TransportManager.api.unblockUser(u.userId)
                                    TransportManager.blockedSet.remove(u.userId)
                                    reload()
                                } catch (e: Exception) {
                                    error.value = e.message
                                }
                            }
                        },
                        content = unblockButtonText,
                    )
                }
            }
        }
    }
}
