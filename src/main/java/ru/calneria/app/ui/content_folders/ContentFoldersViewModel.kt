/*
 * Holds the content-folder screen state as StateFlows: the folder list, one folder's items and its
 * feed, plus a shared error message. Each action launches a coroutine in viewModelScope that calls
 * TransportManager.api, reads the JSON reply leniently by dropping malformed entries, and
 * publishes the result. Create, rename and delete each reload the folder list after success, and
 * overlapping folder loads merge into one follow-up reload. Feed loads are tracked so a newer
 * request cancels an older one, while item loads and additions run independently. Caught failures
 * store their message in error until clearError or the next folder or feed load resets it.
 */
package ru.calneria.app.ui.content_folders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * View-model папок контента:
 * - список папок + создание, переименование, удаление;
 * - состав папки (items) + лента папки (feed);
 * - добавление элемента в папку.
 */
class ContentFoldersViewModel : ViewModel() {

    data class Folder(
        val id: String,
        val name: String,
        val sortOrder: Int,
    )

    /**
     * Sorted ascending by sortOrder and replaced whole on each successful load; a failed load
     * keeps the previous list.
     */
    private val _folders = MutableStateFlow<List<Folder>>(emptyList())
    val folders: StateFlow<List<Folder>> = _folders.asStateFlow()

    private val _loadingFolders = MutableStateFlow(false)
    val loadingFolders: StateFlow<Boolean> = _loadingFolders.asStateFlow()

    /**
     * Set when loadFolders is called during a running load; that load's finally then starts
     * exactly one more, so several calls during one load collapse into a single reload.
     */
    private var reloadFoldersPending = false

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadFolders()
    }

    fun loadFolders() {
        if (_loadingFolders.value) {
            reloadFoldersPending = true
            return
        }
        viewModelScope.launch {
            _loadingFolders.value = true
            _error.value = null
            try {
                val r = TransportManager.api.folderList()
                // A missing or non-array "folders" key gives an empty list, which clears the shown
                // folders.
                val arr = r["folders"] as? JsonArray ?: JsonArray(emptyList())
                _folders.value = arr.mapNotNull { item ->
                    val obj = item as? JsonObject ?: return@mapNotNull null
                    // Non-object entries and entries without id or name are dropped, but a
                    // non-primitive id or name makes jsonPrimitive throw, failing the whole load
                    // through the catch below.
                    val id = obj["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    val name = obj["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    // A missing, non-primitive or non-integer sort_order becomes 0, for example
                    // "3" gives 3 and "2.5" gives 0; sortedBy is stable, so equal orders keep the
                    // server's order.
                    val sortOrder = (obj["sort_order"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    Folder(id, name, sortOrder)
                }.sortedBy { it.sortOrder }
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки папок"
            } finally {
                _loadingFolders.value = false
                // The flag is cleared and loading is already false here, so the recursive call
                // passes the guard and really starts a new load.
                if (reloadFoldersPending) {
                    reloadFoldersPending = false
                    loadFolders()
                }
            }
        }
    }

    fun createFolder(name: String, onDone: () -> Unit = {}) {
        val n = name.trim()
        if (n.isEmpty()) return
        viewModelScope.launch {
            try {
                TransportManager.api.folderCreate(n)
                // loadFolders only launches and returns, so onDone runs before the refreshed list
                // arrives.
                loadFolders()
                onDone()
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось создать папку"
            }
        }
    }

    fun renameFolder(folderId: String, newName: String) {
        val n = newName.trim()
        if (n.isEmpty()) return
        viewModelScope.launch {
            try {
                TransportManager.api.folderRename(folderId, n)
                loadFolders()
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось переименовать"
            }
        }
    }

    fun deleteFolder(folderId: String) {
        viewModelScope.launch {
            try {
                TransportManager.api.folderDelete(folderId)
                loadFolders()
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось удалить"
            }
        }
    }

    // Состав папки (с именем и аватаром элемента) и её лента.

    data class FolderItem(
        val kind: String,
        val id: String,
        val name: String?,
        val avatarUrl: String?,
    )

    /**
     * The payload stays raw JSON and sortAt stays the string as received, with no parsing.
     */
    data class FeedEntry(
        val kind: String,
        val payload: JsonObject,
        val sortAt: String?,
    )

    private val _items = MutableStateFlow<List<FolderItem>>(emptyList())
    val items: StateFlow<List<FolderItem>> = _items.asStateFlow()

    private val _feed = MutableStateFlow<List<FeedEntry>>(emptyList())
    val feed: StateFlow<List<FeedEntry>> = _feed.asStateFlow()

    private val _loadingFeed = MutableStateFlow(false)
    val loadingFeed: StateFlow<Boolean> = _loadingFeed.asStateFlow()

    /**
     * Describe the most recent feed request, used to skip duplicates and to tell a superseded
     * coroutine apart from the current one.
     */
    private var feedJob: Job? = null
    private var feedFolderId: String? = null

    /**
     * Подгружает состав папки; элементы без kind или id пропускаются.
     */
    fun loadItems(folderId: String) {
        // No loading flag or cancellation here, so two quick calls can finish out of order and the
        // later reply wins.
        viewModelScope.launch {
            try {
                val r = TransportManager.api.folderItems(folderId)
                val arr = (r["items"] as? JsonArray) ?: JsonArray(emptyList())
                val loaded = arr.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val kind = obj["kind"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    val id = obj["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    FolderItem(
                        kind = kind,
                        id = id,
                        name = (obj["name"] as? JsonPrimitive)?.contentOrNull,
                        avatarUrl = (obj["avatar_url"] as? JsonPrimitive)?.contentOrNull,
                    )
                }
                // Replaced only on success; after a failure the previous folder's items remain
                // visible.
                _items.value = loaded
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки элементов"
            }
        }
    }

    fun loadFeed(folderId: String) {
        // A repeat call for the folder already loading is ignored; any other call cancels the
        // running load and starts over.
        if (_loadingFeed.value && folderId == feedFolderId) return
        feedJob?.cancel()
        feedFolderId = folderId
        feedJob = viewModelScope.launch {
            _loadingFeed.value = true
            _error.value = null
            try {
                // Asks for 20 entries; no paging is done here.
                val r = TransportManager.api.folderUnifiedFeedSingle(folderId, 20)
                val arr = (r["items"] as? JsonArray) ?: JsonArray(emptyList())
                val loaded = arr.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val kind = obj["kind"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    // A missing payload becomes an empty object instead of dropping the entry.
                    val payload = (obj["payload"] as? JsonObject) ?: JsonObject(emptyMap())
                    FeedEntry(
                        kind = kind,
                        payload = payload,
                        sortAt = (obj["sort_at"] as? JsonPrimitive)?.contentOrNull,
                    )
                }
                _feed.value = loaded
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load is not reported as an error and the coroutine ends
                // cancelled.
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки ленты папки"
            } finally {
                // Clears the flag only if this coroutine is still the current job: after
                // loadFeed("a") then loadFeed("b"), job A's finally sees feedJob is B and leaves
                // loading true for B.
                if (feedJob === coroutineContext[Job]) _loadingFeed.value = false
            }
        }
    }

    fun clearError() {
        _error.value = null
    }

    // Добавление элемента в папку.

    fun addItem(folderId: String, kind: String, itemId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                TransportManager.api.folderAddItem(folderId, kind, itemId)
                // Runs only on success; items and feed are not reloaded here, so callers refresh
                // them if needed.
                onDone()
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось добавить в папку"
            }
        }
    }
}
