/*
 * Shows the out-of-subscription feed with a single-choice row of topic chips above the shared
 * paged post list. Every displayed value is collected from the view model's state flows with
 * lifecycle awareness, so collection pauses while the screen is below the started state. Chip taps
 * and load-more requests go back to the view model, which holds the filter, the cursor and the
 * loaded posts.
 */
package ru.calneria.app.ui.blogs.bored

import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import ru.calneria.app.ui.AppIcon
import ru.calneria.app.ui.AppIcons
import ru.calneria.app.ui.blogs.feed.FeedList

/** Лента «Скучно»: посты вне подписок с фильтром по темам интересов. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogBoredScreen(navController: NavController, vm: BlogBoredViewModel = viewModel()) {
    val posts by vm.posts.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val endReached by vm.endReached.collectAsStateWithLifecycle()
    val filter by vm.filter.collectAsStateWithLifecycle()
    val topics by vm.topics.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs each time the screen enters composition; avoiding a repeated
    // topic fetch is left to loadTopicsIfNeeded.
    LaunchedEffect(Unit) { vm.loadTopicsIfNeeded() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Скучно") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { AppIcon(AppIcons.ArrowBack, "Назад") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // «Все» is selected only while the filter is null, and tapping it clears the
                // filter.
                FilterChip(selected = filter == null, onClick = { vm.setFilter(null) }, label = { Text("Все") })
                // A topic chip counts as selected only when the filter is exactly a one-element
                // list holding its id, so with filter = ["t1"] only chip t1 is selected, and a
                // filter of two ids would select none. Tapping a chip replaces the filter rather
                // than adding to it.
                topics.forEach { t ->
                    FilterChip(
                        selected = filter == listOf(t.id),
                        onClick = { vm.setFilter(listOf(t.id)) },
                        label = { Text(t.titleRu) },
                    )
                }
            }
            // Load-more reads vm.cursor when the list asks for more, not when this lambda is
            // created. Post ids are URI-encoded so an id containing '/' or '?' stays inside one
            // route segment.
            FeedList(
                items = posts,
                loading = loading,
                error = error,
                endReached = endReached,
                onLoadMore = { vm.load(vm.cursor) },
                onOpenPost = { navController.navigate("blog_post/${Uri.encode(it)}") },
            )
        }
    }
}
