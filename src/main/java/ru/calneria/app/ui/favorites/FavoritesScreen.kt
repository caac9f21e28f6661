package ru.calneria.app.ui.favorites

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoriteItem
import ru.calneria.app.data.repository.FavoritesRepository

/** Порядок вкладок избранного; kind совпадает с FavoriteItem.kind и FavoriteFolder.category. */
internal val FAV_TABS = listOf(
    CategoryTab("message", "Сообщения"),
    CategoryTab("image", "Картинки"),
    CategoryTab("circle", "Кружки"),
    CategoryTab("audio", "Аудио"),
    CategoryTab("post", "Посты"),
)

/** Избранное: вкладки категорий, поиск и фильтры, подпапки слева, элементы справа. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(onBack: () -> Unit, onChatClick: (chatId: String, chatName: String, chatType: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tabIdx = remember { mutableStateOf(0) }
    val activeFolderId = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val authorId = remember { mutableStateOf("") }
    val dateFrom = remember { mutableStateOf("") }
    val dateTo = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("saved_at") }
    val showFilters = remember { mutableStateOf(false) }
    val menuItem = remember { mutableStateOf<FavoriteItem?>(null) }
    val moveItem = remember { mutableStateOf<FavoriteItem?>(null) }
    val folders = FavoritesRepository.favoriteFolders.collectAsState()
    val itemsByKind by FavoritesRepository.itemsByKind.collectAsState()
    val kind = FAV_TABS[tabIdx.value].kind

    LaunchedEffect(Unit) { FavoritesRepository.reloadFavoriteFolders() }
    LaunchedEffect(kind, activeFolderId.value, search.value, authorId.value, dateFrom.value, dateTo.value, sort.value) {
        FavoritesRepository.loadCategory(
            kind, activeFolderId.value, search.value.ifBlank { null }, authorId.value.ifBlank { null },
            dateFrom.value.ifBlank { null }, dateTo.value.ifBlank { null }, sort.value,
        )
    }
    val items = FavoritesRepository.mergeLocalOnly(context, kind, itemsByKind[kind].orEmpty())
    val onMenu: (FavoriteItem) -> Unit = { menuItem.value = it }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Избранное") },
                navigationIcon = { FavoritesNavigationIcon(onBack)() },
                actions = { with(FavoritesFilterAction(showFilters)) { invoke() } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            ScrollableTabRow(selectedTabIndex = tabIdx.value, edgePadding = 0.dp) {
                FavoritesTabs(tabIdx, activeFolderId, search, authorId, dateFrom, dateTo, sort)()
            }
            FavoritesFilterContent(search, showFilters, authorId, dateFrom, dateTo, sort)()
            Row(Modifier.fillMaxSize()) {
                Box(Modifier.width(120.dp).fillMaxHeight()) {
                    FoldersSidebarContent(kind, folders, activeFolderId)()
                }
                if (items.isEmpty()) {
                    Text("Пусто", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else if (kind == "image" || kind == "circle") {
                    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize()) {
                        items(items.size, key = { items[it].id }) { i ->
                            ItemsGridItemContent(items, kind, onMenu).Content(this, i)
                        }
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(items.size, key = { items[it].id }) { i ->
                            ItemsListItemContent(items, kind, onMenu).Content(this, i)
                        }
                    }
                }
            }
        }
    }

    menuItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { menuItem.value = null },
            confirmButton = { TextButton(onClick = { menuItem.value = null }) { Text("Закрыть") } },
            text = {
                Column {
                    for (act in MenuAct.values()) {
                        if (act == MenuAct.OPEN && item.originalChatId == null) continue
                        if (act == MenuAct.MOVE && item.isLocalOnly) continue
                        Text(
                            when (act) {
                                MenuAct.OPEN -> "Открыть в чате"
                                MenuAct.REMOVE -> "Удалить из избранного"
                                MenuAct.MOVE -> "Переместить в подпапку"
                            },
                            Modifier.fillMaxWidth().clickable {
                                menuItem.value = null
                                when (act) {
                                    MenuAct.OPEN -> scope.launch {
                                        val chatId = item.originalChatId ?: return@launch
                                        val chat = runCatching { ApiEndpoints.getChats().firstOrNull { it.id == chatId } }.getOrNull()
                                        onChatClick(chatId, chat?.name.orEmpty(), chat?.chatType ?: "direct")
                                    }
                                    MenuAct.REMOVE -> scope.launch {
                                        if (item.isLocalOnly) {
                                            FavoritesRepository.removeLocalOnly(context, item.id)
                                        } else {
                                            FavoritesRepository.removeItem(item.id, kind).onFailure {
                                                Toast.makeText(context, "Ошибка: ${it.message ?: "?"}", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                    MenuAct.MOVE -> moveItem.value = item
                                }
                            }.padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    moveItem.value?.let { item ->
        FolderPickerDialog(
            folders = folders.value.filter { it.category == kind },
            category = kind,
            onDismiss = { moveItem.value = null },
            onPick = { folderId ->
                moveItem.value = null
                scope.launch { MoveItemAction(item, folderId, kind, context)() }
            },
        )
    }
}

/** Выбор подпапки для переноса: «в общее», существующие подпапки или новая. */
@Composable
private fun FolderPickerDialog(
    folders: List<FavoriteFolder>,
    category: String,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val newName = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            newName.value?.let { name ->
                TextButton(
                    onClick = { scope.launch { createFolderAndPick(name.trim(), category, onPick, context) } },
                    enabled = name.isNotBlank(),
                ) { Text("Создать") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Переместить в") },
        text = {
            val name = newName.value
            if (name != null) {
                OutlinedTextField(value = name, onValueChange = { newName.value = it }, singleLine = true)
            } else {
                LazyColumn {
                    item { FolderPickerItemContent(onPick)(this) }
                    items(folders.size, key = { folders[it].id }) { i ->
                        with(FolderPickerFolderItemContent(folders, onPick)) { Content(i) }
                    }
                    item {
                        TextButton(onClick = { newName.value = "" }) {
                            with(FolderPickerExtraNewFolderLabel(null)) { Content() }
                        }
                    }
                }
            }
        },
    )
}

@Composable
internal fun FoldersSidebar(kind: String, folders: List<FavoriteFolder>, activeId: String?, onPick: (String?) -> Unit) {
    LazyColumn(Modifier.fillMaxHeight().background(MaterialTheme.colorScheme.surfaceVariant)) {
        item { with(FoldersSidebarAllItem(activeId, onPick)) { Content() } }
        items(folders.size, key = { "$kind/${folders[it].id}" }) { i ->
            with(FoldersSidebarItemContent(folders, activeId, onPick)) { Content(i) }
        }
    }
}

@Composable
internal fun FolderRow(name: String, depth: Int, isActive: Boolean, onClick: () -> Unit) {
    Text(
        name,
        Modifier
            .fillMaxWidth()
            .background(if (isActive) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(start = (8 + depth * 12).dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun SortPicker(sort: String, onPick: (String) -> Unit) {
    Column {
        for ((key, label) in listOf("saved_at" to "По дате сохранения", "original_sent_at" to "По дате оригинала")) {
            Row(Modifier.fillMaxWidth().clickable { onPick(key) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = sort == key, onClick = { onPick(key) })
                SortPickerLabel(label).Content()
            }
        }
    }
}

/** Подпись карточки: заметка или дата сохранения. */
@Composable
private fun FavoriteCard(item: FavoriteItem, title: String, onMenu: (FavoriteItem) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(6.dp).clickable { onMenu(item) }) {
        Column(Modifier.padding(12.dp)) {
            Text(item.note?.takeIf { it.isNotBlank() } ?: title, style = MaterialTheme.typography.bodyLarge)
            Text(
                listOfNotNull(item.savedAt?.take(16)?.replace('T', ' '), "на устройстве".takeIf { item.isLocalOnly }).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun MessageCard(item: FavoriteItem, onMenu: (FavoriteItem) -> Unit) = FavoriteCard(item, "Сообщение", onMenu)

@Composable
internal fun PostCard(item: FavoriteItem, onMenu: (FavoriteItem) -> Unit) = FavoriteCard(item, "Пост", onMenu)

@Composable
internal fun AudioCard(item: FavoriteItem, onMenu: (FavoriteItem) -> Unit) = FavoriteCard(item, "Аудио", onMenu)

/** Превью медиа: байты из кэша избранного или с сервера. */
@Composable
private fun MediaCell(item: FavoriteItem, round: Boolean, onMenu: (FavoriteItem) -> Unit) {
    val context = LocalContext.current
    val bitmap by produceState<android.graphics.Bitmap?>(null, item.originalId) {
        value = FavoritesRepository.loadMedia(context, item.originalId) { ApiEndpoints.downloadMediaBytes(item.originalId) }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    val shape = if (round) CircleShape else RoundedCornerShape(8.dp)
    Box(
        Modifier.padding(4.dp).aspectRatio(1f).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant).clickable { onMenu(item) },
        contentAlignment = Alignment.Center,
    ) {
        val b = bitmap
        if (b != null) {
            Image(b.asImageBitmap(), contentDescription = item.note, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Text(item.note ?: if (round) "Кружок" else "Картинка", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
internal fun ImageCell(item: FavoriteItem, onMenu: (FavoriteItem) -> Unit) = MediaCell(item, round = false, onMenu)

@Composable
internal fun CircleCell(item: FavoriteItem, onMenu: (FavoriteItem) -> Unit) = MediaCell(item, round = true, onMenu)
