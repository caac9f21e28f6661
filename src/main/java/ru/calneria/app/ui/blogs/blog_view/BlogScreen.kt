/*
 * Shows one blog. A BlogViewModel created per blog id exposes the blog, its posts, paging and
 * subscription state as flows, which are collected here with the lifecycle. The lazy list holds a
 * header, one card per post, and a footer that drives paging. The owner flag picks the controls:
 * owners get new-post, settings and per-post edit routes, non-owners get the subscribe button, and
 * a null flag shows neither. Ids are URI-encoded before they go into routes.
 */
package ru.calneria.app.ui.blogs.blog_view

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.data.api.FeedItemModel
import ru.calneria.app.ui.AppIcon
import ru.calneria.app.ui.AppIcons
import ru.calneria.app.ui.blogs.feed.FeedPostCard
import ru.calneria.app.ui.blogs.subscribe.SubscribeButton
import ru.calneria.app.ui.content_folders.showAddToFolderMenu

/** Блог и его посты; владельцу — настройки, новый пост и правка постов, остальным — подписка. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogScreen(blogId: String, navController: NavController) {
    // Keying the view model by blog id gives each blog its own instance. The factory is needed
    // because BlogViewModel takes the id as a constructor argument.
    val vm: BlogViewModel = viewModel(
        key = "blog_view_$blogId",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = BlogViewModel(blogId) as T
        },
    )
    val blog by vm.blog.collectAsStateWithLifecycle()
    val posts by vm.posts.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val endReached by vm.endReached.collectAsStateWithLifecycle()
    val isSubscribed by vm.isSubscribed.collectAsStateWithLifecycle()
    val notificationsEnabled by vm.notificationsEnabled.collectAsStateWithLifecycle()
    val isOwner by vm.isOwner.collectAsStateWithLifecycle()
    val encodedId = Uri.encode(blogId)
    val context = LocalContext.current
    // Coming back from the editor or a post reloads the posts.
    var shown by rememberSaveable { mutableStateOf(false) }
    // shown is saveable, so it survives while this destination sits on the back stack. The first
    // composition only sets it, and every later re-entry calls loadPosts with reset.
    LaunchedEffect(Unit) { if (shown) vm.loadPosts(reset = true) else shown = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(blog?.name ?: "Блог") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { AppIcon(AppIcons.ArrowBack, "Назад") }
                },
                actions = {
                    // Блог — в папку «Папки в папках», рядом с чатами и каналами.
                    TextButton(onClick = { showAddToFolderMenu(context as Activity, "blog", blogId) }) { Text("В папку") }
                    if (isOwner == true) {
                        TextButton(onClick = { navController.navigate("blog_post_create/$encodedId") }) { Text("Новый пост") }
                        TextButton(onClick = { navController.navigate("blog_settings/$encodedId") }) { Text("Настройки") }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp),
        ) {
            item(key = "header") {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // A blank or missing description is skipped, and the subscriber count falls
                    // back to 0 until the blog loads.
                    blog?.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${blog?.subscriberCount ?: 0} подписчиков",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        if (isOwner == false) {
                            // The button takes the current flags as its starting values and
                            // reports later changes back through onSubscriptionChanged, keeping
                            // the view model in step.
                            SubscribeButton(
                                blog_id = blogId,
                                initial_subscribed = isSubscribed,
                                initial_notifications_enabled = notificationsEnabled,
                                on_state_change = vm::onSubscriptionChanged,
                            )
                        }
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
            // Posts are keyed by id, so item state follows its post when the list is reset or
            // extended.
            items(posts, key = { it.id }) { p ->
                Column {
                    // Each post is wrapped in a FeedItemModel so the feed card can be reused, and
                    // tapping the card opens the single-post route.
                    FeedPostCard(FeedItemModel(post = p)) { navController.navigate("blog_post/${Uri.encode(p.id)}") }
                    if (isOwner == true) {
                        // The editor route reuses the encoded blog id and passes the post id as
                        // the post_id query parameter.
                        TextButton(onClick = {
                            navController.navigate("blog_post_editor/$encodedId?post_id=${Uri.encode(p.id)}")
                        }) { Text("Редактировать") }
                    }
                }
            }
            item(key = "footer") {
                Box(Modifier.padding(12.dp)) {
                    // LazyColumn composes the footer only when it scrolls into view. While not
                    // loading and with more pages left, the effect calls loadMore each time it
                    // enters composition and whenever posts.size changes. For example, 20 posts
                    // growing to 40 re-keys it while the footer stays visible. The empty text
                    // appears only when the end is reached with zero posts.
                    if (loading) CircularProgressIndicator()
                    else if (!endReached) LaunchedEffect(posts.size) { vm.loadMore() }
                    else if (posts.isEmpty()) Text("Постов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
