package ru.calneria.app.ui.content_folders

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Папка контента: её состав (блоги, чаты, каналы) и общая лента по ним. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentFolderFeedScreen(
    folderId: String,
    navController: NavController,
    model: ContentFoldersViewModel = viewModel(),
) {
    val folders by model.folders.collectAsState()
    val items by model.items.collectAsState()
    val feed by model.feed.collectAsState()
    val loadingFeed by model.loadingFeed.collectAsState()
    val error by model.error.collectAsState()

    LaunchedEffect(folderId) {
        model.loadItems(folderId)
        model.loadFeed(folderId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(folders.firstOrNull { it.id == folderId }?.name ?: "Папка") },
                navigationIcon = { TopBarNavigationIcon(onNavigateBack = { navController.popBackStack() }) },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            item { Text("В папке", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall) }
            if (items.isEmpty()) {
                item { Text("Папка пуста", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(items.size, key = { "item/${items[it].kind}/${items[it].id}" }) { i ->
                val it = items[i]
                Text(
                    it.name ?: it.id,
                    Modifier.fillMaxWidth().clickable { navController.navigate(itemRoute(it.kind, it.id, it.name)) }.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            item { Text("Лента", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall) }
            if (feed.isEmpty() && !loadingFeed) {
                item { Text("Новых записей нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(feed.size) { i -> FeedEntryCard(feed[i], navController) }
        }
    }
}

/** Маршрут элемента папки: блог, вложенная папка или чат (тип чата — kind). */
private fun itemRoute(kind: String, id: String, name: String?): String = when (kind) {
    "blog" -> "blog_view/${Uri.encode(id)}"
    "folder" -> "content_folder/${Uri.encode(id)}"
    else -> "chat/${Uri.encode(id)}/${Uri.encode(name ?: "Чат")}/$kind"
}

@Composable
private fun FeedEntryCard(entry: ContentFoldersViewModel.FeedEntry, navController: NavController) {
    val p = entry.payload
    val chatId = p.str("chat_id")
    Card(
        Modifier.fillMaxWidth().clickable(enabled = chatId != null) {
            navController.navigate(itemRoute(p.str("chat_type") ?: "group", chatId!!, p.str("chat_name")))
        },
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(p.str("source_name") ?: entry.kind, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(p.str("title") ?: p.str("text") ?: "", style = MaterialTheme.typography.bodyMedium)
            entry.sortAt?.let { Text(it.take(16).replace('T', ' '), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
