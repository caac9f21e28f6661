/*
 * Shows per-post statistics for one broadcast topic as a paged list. A local load function fetches
 * pages of 50, replacing the list when called without a cursor and appending when given the last
 * shown post's id. It runs once when the topic id is set and again whenever BroadcastEventBus
 * reports a post published to the same topic. The shared state (posts, isLoading, hasMore,
 * loadFailed) decides whether a spinner, a message or the list is drawn.
 */
package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.data.BroadcastEvent
import ru.calneria.app.data.BroadcastEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BroadcastTopicStatsEntry

/**
 * Статистика постов broadcast-темы: просмотры здесь и всего, подписчики на момент поста и сейчас.
 * Страницы по 50, «Загрузить ещё» продолжает с последнего поста.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicStatsScreen(sourceTopicId: String, onBack: () -> Unit) {
    val posts = remember { mutableStateListOf<BroadcastTopicStatsEntry>() }
    // Starts as true so the first frame shows the spinner rather than the empty-list message.
    var isLoading by remember { mutableStateOf(true) }
    var hasMore by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Any exception from the request becomes a null page, which counts as a failure: loadFailed is
    // set and the current posts are kept as they were.
    suspend fun load(beforeId: String?) {
        isLoading = true
        val page = runCatching { ApiEndpoints.broadcastTopicStatsList(sourceTopicId, 50, beforeId) }.getOrNull()
        loadFailed = page == null
        if (page == null) {
            isLoading = false
            return
        }
        // A null cursor means a fresh first page, so old posts are dropped only after a successful
        // response; with a cursor the page is appended.
        if (beforeId == null) posts.clear()
        posts.addAll(page)
        // A full page means more may follow: with 120 posts the pages hold 50, 50 and 20, and the
        // button goes away after the third.
        hasMore = page.size == 50
        isLoading = false
    }

    // Both effects are keyed on the topic id, so a new topic cancels them and starts a fresh
    // first-page load and a new event subscription.
    LaunchedEffect(sourceTopicId) { load(null) }
    // Новый пост этой темы — первая страница заново.
    LaunchedEffect(sourceTopicId) {
        BroadcastEventBus.events.collect { e ->
            if (e is BroadcastEvent.PostPublished && e.sourceTopicId == sourceTopicId) load(null)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsTopicStatsScreenKt.`lambda-1`,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsTopicStatsScreenKt.`lambda-2`) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The spinner only covers the empty case; a refresh or load-more while posts are shown
            // keeps the list on screen.
            if (isLoading && posts.isEmpty()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (posts.isEmpty()) {
                // A failure is reported only when nothing is listed; a failed reload over existing
                // posts leaves them visible with no message.
                Text(if (loadFailed) "Не удалось загрузить статистику" else "Постов пока нет", Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by sourceMessageId, so each id must appear once in the list;
                    // LazyColumn rejects duplicate keys.
                    items(posts, key = { it.sourceMessageId }) { p ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                            Text(BroadcastFormat.postedAt(p.postedAt), style = MaterialTheme.typography.labelMedium)
                            Text("👁 ${BroadcastFormat.count(p.viewsHere)} здесь · ${BroadcastFormat.count(p.viewsTotal)} всего")
                            Text(
                                "Подписчиков: ${p.subscriberCountAtPostTime ?: "—"} → ${p.currentSubscriberCount?.let(BroadcastFormat::count) ?: "—"}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        HorizontalDivider()
                    }
                    if (hasMore) {
                        item {
                            // Here posts is non-empty, so last() has an element whose id is the
                            // next cursor; disabling the button while isLoading stops a second
                            // request with the same cursor.
                            TextButton(
                                onClick = { scope.launch { load(posts.last().sourceMessageId) } },
                                enabled = !isLoading,
                                content = ComposableSingletonsTopicStatsScreenKt.`lambda-3`,
                            )
                        }
                    }
                }
            }
        }
    }
}
