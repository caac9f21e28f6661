/*
 * Shows the subscription feed and provides the paged list and post card that the «Скучно» screen
 * also uses. Posts, loading, error and end-of-list flags come from the view model; FeedList uses
 * them to choose between a spinner, an error, empty text and the list, and asks for the next page
 * through onLoadMore when its last slot is composed. Opening a post navigates by its URI-encoded
 * id.
 */
package ru.calneria.app.ui.blogs.feed

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.data.api.FeedItemModel

/** Лента блогов: посты подписок и промо; переходы в «Скучно», «Мои блоги» и создание блога. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogFeedScreen(navController: NavController, vm: BlogFeedViewModel = viewModel()) {
    val posts by vm.posts.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val endReached by vm.endReached.collectAsStateWithLifecycle()
    // Coming back to the feed (after writing a post, say) reloads its first page.
    var shown by rememberSaveable { mutableStateOf(false) }
    // On the first composition this only flips shown. Any later run of this effect with shown
    // restored as true, including after activity recreation, calls refresh.
    LaunchedEffect(Unit) { if (shown) vm.refresh() else shown = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Блоги") },
                actions = {
                    TextButton(onClick = { navController.navigate("blog_bored") }) { Text("Скучно") }
                    TextButton(onClick = { navController.navigate("my_blogs") }) { Text("Мои блоги") }
                    TextButton(onClick = { navController.navigate("blog_create") }) { Text("Создать блог") }
                },
            )
        },
    ) { padding ->
        FeedList(
            items = posts,
            loading = loading,
            error = error,
            endReached = endReached,
            onLoadMore = { vm.load(vm.cursor) },
            onOpenPost = { navController.navigate("blog_post/${Uri.encode(it)}") },
            modifier = Modifier.padding(padding),
        )
    }
}

/** Список постов ленты с догрузкой следующей страницы у конца списка. */
@Composable
internal fun FeedList(
    items: List<FeedItemModel>,
    loading: Boolean,
    error: String?,
    endReached: Boolean,
    onLoadMore: () -> Unit,
    onOpenPost: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier.fillMaxSize()) {
        // The spinner and the error replace the list only while no posts are loaded; once posts
        // exist, loading and error are not shown here and the list stays. With no items and both
        // loading and error set, the spinner wins because it is checked first.
        when {
            loading && items.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            error != null && items.isEmpty() -> Text(
                error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
            items.isEmpty() -> Text(
                "Постов пока нет",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.Center),
            )
            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // Keys are post ids, so ids must be unique across all loaded pages; a lazy list
                // fails on duplicate keys.
                items(items, key = { it.post.id }) { item ->
                    FeedPostCard(item) { onOpenPost(item.post.id) }
                }
                // The «more» slot is composed only when it is scrolled into view. Its effect fires
                // then, and again whenever items.size changes while the slot stays visible, so a
                // short page that leaves it on screen triggers the next request at once. Once
                // endReached is true the slot is removed and this list requests no more pages.
                if (!endReached) {
                    item(key = "more") { LaunchedEffect(items.size) { onLoadMore() } }
                }
            }
        }
    }
}

/** Карточка поста в ленте: метка промо, заголовок, анонс и счётчики. */
@Composable
internal fun FeedPostCard(item: FeedItemModel, onClick: () -> Unit) {
    val p = item.post
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(14.dp)) {
            if (item.isPromo) {
                // A null promoLabel falls back to «Промо»; non-promo items show no label even if
                // they have a promoLabel.
                Text(item.promoLabel ?: "Промо", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
            }
            // A blank title shows «Без названия»; a null or blank preview is left out, and a shown
            // preview is limited to three lines.
            Text(p.title.ifBlank { "Без названия" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            p.previewText?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3)
            }
            // publishedAt is cut to its first ten characters, and null drops the whole segment, so
            // viewCount 12, commentCount 3 and no date read «12 просм. · 3 комм.».
            Text(
                "${p.viewCount} просм. · ${p.commentCount} комм." + (p.publishedAt?.let { " · " + it.take(10) } ?: ""),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
