/*
 * Fetches the user's blogs when the screen enters composition and shows a spinner, an error, empty
 * text or a list of clickable blog cards. The result is a nullable Result: null while the request
 * runs, then a success or failure captured by runCatching, so a failed request becomes state
 * rather than an exception. Tapping a card opens that blog by its URI-encoded id, and the top bar
 * also links to blog creation.
 */
package ru.calneria.app.ui.blogs.my_blogs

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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel
import ru.calneria.app.ui.AppIcon
import ru.calneria.app.ui.AppIcons

/** Мои блоги: список (null — идёт загрузка) и создание нового. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyBlogsScreen(navController: NavController) {
    // The state has no keys and lives only in this composition, so it starts at null and fetches
    // again each time the screen enters composition anew; nothing else refreshes it.
    val result by produceState<Result<List<BlogModel>>?>(null) {
        value = runCatching { ApiEndpoints.blogListMine() }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мои блоги") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { AppIcon(AppIcons.ArrowBack, "Назад") }
                },
                actions = {
                    TextButton(onClick = { navController.navigate("blog_create") }) { Text("Создать блог") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // result is copied to a local so the when can smart-cast it. blogs is null exactly
            // when the request failed, because a successful result always holds a list.
            val r = result
            val blogs = r?.getOrNull()
            when {
                r == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                blogs == null -> Text(
                    r.exceptionOrNull()?.message ?: "Ошибка",
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center),
                )
                blogs.isEmpty() -> Text(
                    "У вас пока нет блогов",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                ) {
                    // Blog ids serve as lazy-list keys and must be unique.
                    items(blogs, key = { it.id }) { b ->
                        Card(Modifier.fillMaxWidth().clickable { navController.navigate("blog_view/${Uri.encode(b.id)}") }) {
                            Column(Modifier.padding(14.dp)) {
                                Text(b.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                // Shows the raw subscriberCount with one fixed word form, so 5
                                // gives «5 подписчиков».
                                Text(
                                    "${b.subscriberCount} подписчиков",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
