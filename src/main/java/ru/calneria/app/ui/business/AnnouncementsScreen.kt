/*
 * Shows one organization's announcements as cards, loaded through TransportManager's API when the
 * screen first composes and again whenever orgId changes. AnnouncementsScreen keeps two remembered
 * states, the list and a loading flag, and hands setters for both to loadAnnouncements. That
 * function runs the request in a coroutine, turns the JSON reply into AnnouncementItem values and
 * clears the flag when it ends. The body then shows one of three views: a spinner, an empty
 * message or a lazy list of cards.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Screen showing organization announcements.
 */
@Composable
fun AnnouncementsScreen(
    orgId: String,
    orgName: String,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var announcements by remember { mutableStateOf<List<AnnouncementItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Load announcements whenever the organization changes
    LaunchedEffect(orgId) {
        // Passing LaunchedEffect's own scope ties the launched load to this effect, so it is
        // cancelled when orgId changes or the screen leaves composition. The two lambdas write
        // straight into the remembered state above.
        loadAnnouncements(this, orgId, { loading = it }, { announcements = it })
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Объявления · $orgName") }, navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.ArrowBack, "Назад")
                }
            })
        }
    ) { padding ->
        when {
            // Loading is checked first, so during a reload the spinner replaces the old list even
            // when that list is not empty.
            loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // A reply without an "announcements" key also lands here, because it is parsed as an
            // empty array.
            announcements.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Нет объявлений", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by id lets each card keep its place across list updates. An item with
                    // no id gets the key "".
                    items(announcements, key = { it.id }) { ann ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    ann.title,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // A missing body is parsed as "", so it is hidden here just like a
                                // blank one.
                                if (ann.body.isNotBlank()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text(ann.body, style = MaterialTheme.typography.bodyMedium)
                                }
                                Spacer(Modifier.height(8.dp))
                                // listOfNotNull drops absent parts before joining. For example, no
                                // author, a createdAt value and requiresAck with ackCount 3 give
                                // "<createdAt> · Подтвердили: 3". With every part absent the
                                // footer is empty.
                                Text(
                                    listOfNotNull(ann.authorName, ann.createdAt,
                                        if (ann.requiresAck) "Подтвердили: ${ann.ackCount}" else null)
                                        .joinToString(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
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
 * Loads one organization's announcements and reports progress only through the two setters. It
 * returns at once, and all work happens in the coroutine it launches on the given scope.
 */
private fun loadAnnouncements(scope: CoroutineScope, orgId: String, setLoading: (Boolean) -> Unit, setAnnouncements: (List<AnnouncementItem>) -> Unit) {
    scope.launch {
        // Loading is set true again on each call, because the remembered flag is already false
        // after an earlier load.
        setLoading(true)
        try {
            val resp = TransportManager.api.getAnnouncements(orgId)
            // This only tolerates a missing key. A value that is present but not an array makes
            // jsonArray throw, which the catch below absorbs.
            val list = resp["announcements"]?.jsonArray ?: JsonArray(emptyList())
            setAnnouncements(list.map { item ->
                val o = item.jsonObject
                // Missing id, title or body become "", missing requires_ack becomes false and
                // missing ack_count becomes 0. authorName and createdAt stay null so the footer
                // can skip them.
                AnnouncementItem(
                    id = jsonString(o, "id") ?: "",
                    title = jsonString(o, "title") ?: "",
                    body = jsonString(o, "body") ?: "",
                    authorName = jsonString(o, "author_name"),
                    createdAt = jsonString(o, "created_at"),
                    requiresAck = o["requires_ack"]?.jsonPrimitive?.booleanOrNull ?: false,
                    ackCount = o["ack_count"]?.jsonPrimitive?.intOrNull ?: 0
                )
            })
        } catch (_: Exception) { ensureActive() }
        // Runs after any failure too (a request timeout included), so the spinner ends; a load
        // cancelled by a new orgId stops in the catch. The previous list stays, so a failed first
        // load shows the empty message.
        setLoading(false)
    }
}

/**
 * Returns a primitive's text, with numbers and booleans given as text too. It returns null for a
 * missing key or a JSON null. An object or array value makes jsonPrimitive throw.
 */
private fun jsonString(obj: JsonObject, key: String): String? {
    return obj[key]?.jsonPrimitive?.contentOrNull
}
