package ru.calneria.app.data.repository

import android.content.Context

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import org.json.JSONArray
import org.json.JSONObject

import ru.calneria.app.data.cache.FavoritesCache
import ru.calneria.app.transport.TransportManager

/**
 * Репозиторий избранного: папки и элементы с сервера по пяти категориям,
 * плюс локальное избранное, которое хранится только на устройстве.
 */
object FavoritesRepository {

    // Кеш квоты
    private val _quota = MutableStateFlow(FavoriteQuota())
    val quota: StateFlow<FavoriteQuota> = _quota.asStateFlow()

    // Папки (всех категорий)
    private val _favoriteFolders = MutableStateFlow<List<FavoriteFolder>>(emptyList())
    val favoriteFolders: StateFlow<List<FavoriteFolder>> = _favoriteFolders.asStateFlow()

    // Элементы избранного по категориям
    private val _itemsByKind = MutableStateFlow<Map<String, List<FavoriteItem>>>(
        mapOf(
            "message" to emptyList(),
            "image" to emptyList(),
            "circle" to emptyList(),
            "audio" to emptyList(),
            "post" to emptyList(),
        ),
    )
    val itemsByKind: StateFlow<Map<String, List<FavoriteItem>>> = _itemsByKind.asStateFlow()

    // Текущие параметры фильтров
    @Volatile var currentKind: String? = null
    @Volatile var currentFolderId: String? = null
    @Volatile var currentSearch: String? = null
    @Volatile var currentAuthorId: String? = null
    @Volatile var currentDateFrom: String? = null
    @Volatile var currentDateTo: String? = null
    @Volatile var currentSort: String = "saved_at"

    /**
     * With SupervisorJob a failing collector does not cancel the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    suspend fun reloadQuota() {
        // Any failure is swallowed and the cached quota stays unchanged.
        runCatching {
            val resp = TransportManager.api.getFavoriteQuota()
            _quota.value = FavoriteQuota(
                cloudLimit = resp["cloud_limit"]?.jsonPrimitive?.longOrNull ?: (1536L * 1024 * 1024),
                cloudUsed = resp["cloud_used"]?.jsonPrimitive?.longOrNull ?: 0L,
                offlineEnabled = resp["offline_enabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false,
            )
        }
    }

    suspend fun setQuota(cloudLimit: Long, offlineEnabled: Boolean) {
        runCatching {
            val resp = TransportManager.api.setFavoriteQuota(cloudLimit, offlineEnabled)
            _quota.value = FavoriteQuota(
                cloudLimit = resp["cloud_limit"]?.jsonPrimitive?.longOrNull ?: cloudLimit,
                cloudUsed = _quota.value.cloudUsed,
                offlineEnabled = resp["offline_enabled"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: offlineEnabled,
            )
        }
    }

    suspend fun reloadFavoriteFolders() {
        runCatching {
            val resp = TransportManager.api.listFavoriteFolders()
            // The lambda is inline, so this return leaves reloadFavoriteFolders and keeps the
            // previous folder list when "folders" is absent.
            val arr = resp["folders"] as? JsonArray ?: return
            _favoriteFolders.value = arr.mapNotNull { (it as? JsonObject)?.let(::parseFavoriteFolder) }
        }
    }

    suspend fun createFolder(name: String, category: String, parentId: String? = null): Result<String> = runCatching {
        val resp = TransportManager.api.createFavoriteFolder(name, category, parentId)
        // Without folder_id the Result is a failure and the folder list is not reloaded; a failed
        // reload afterwards is swallowed and does not fail the Result.
        val folderId = resp["folder_id"]?.jsonPrimitive?.contentOrNull ?: error("no folder_id in response")
        reloadFavoriteFolders()
        folderId
    }

    suspend fun updateFolder(folderId: String, newName: String): Result<Unit> = runCatching {
        TransportManager.api.updateFavoriteFolder(folderId, newName)
        reloadFavoriteFolders()
    }

    suspend fun deleteFolder(folderId: String): Result<Unit> = runCatching {
        TransportManager.api.deleteFavoriteFolder(folderId)
        reloadFavoriteFolders()
    }

    suspend fun reorderFolders(ids: List<String>): Result<Unit> = runCatching {
        TransportManager.api.reorderFavoriteFolders(ids)
        reloadFavoriteFolders()
    }

    /** Переносит подпапку под [newParentId] (null — в корень категории). */
    suspend fun moveFolder(folderId: String, newParentId: String?): Result<Unit> = runCatching {
        TransportManager.api.moveFavoriteFolder(folderId, newParentId)
        reloadFavoriteFolders()
    }

    /** Ставит подпапку на место [newIndex] в общем списке папок и сохраняет новый порядок. */
    suspend fun reorderFolder(folderId: String, newIndex: Int): Result<Unit> {
        val ids = _favoriteFolders.value.map { it.id }.toMutableList()
        if (!ids.remove(folderId)) return Result.success(Unit)
        ids.add(newIndex.coerceIn(0, ids.size), folderId)
        return reorderFolders(ids)
    }

    /**
     * id, name and category are required and a folder missing any of them is dropped; position and
     * depth default to 0.
     */
    private fun parseFavoriteFolder(o: JsonObject): FavoriteFolder? {
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val parentId = o["parent_id"]?.jsonPrimitive?.contentOrNull
        val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val category = o["category"]?.jsonPrimitive?.contentOrNull ?: return null
        val pos = o["position"]?.jsonPrimitive?.intOrNull ?: 0
        val depth = o["depth"]?.jsonPrimitive?.intOrNull ?: 0
        return FavoriteFolder(id, parentId, name, category, pos, depth)
    }

    // ── Подписка на серверные события ──
    fun observeServerEvents() {
        // Each call starts another collector; the id check on add and removeAll keep a repeated
        // event from duplicating or breaking items.
        scope.launch {
            TransportManager.serverEvents.collect { event ->
                if (!event.type.startsWith("favorite_item_")) return@collect
                val data = event.data
                val itemId = data["id"]?.jsonPrimitive?.contentOrNull ?: return@collect
                // Events without "kind" are applied to the category currently loaded.
                val kind = data["kind"]?.jsonPrimitive?.contentOrNull ?: currentKind ?: return@collect
                // Kinds that have no list in the map yet are ignored, so events never create a
                // category.
                _itemsByKind.update { map ->
                    val current = map[kind]?.toMutableList() ?: return@update map
                    when (event.type) {
                        "favorite_item_added" -> {
                            // The item may already be present from a reload that raced the event.
                            if (current.none { it.id == itemId }) {
                                parseItem(data)?.let { current.add(0, it) }
                            }
                        }
                        "favorite_item_removed" -> {
                            current.removeAll { it.id == itemId }
                        }
                        "favorite_item_moved" -> {
                            // client refetch
                        }
                    }
                    // Moved events and unparsable additions republish an equal map, and StateFlow does
                    // not emit a value equal to the current one.
                    map.toMutableMap().apply { put(kind, current) }
                }
            }
        }
    }

    private fun parseItem(o: JsonObject): FavoriteItem? {
        val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val kind = o["kind"]?.jsonPrimitive?.contentOrNull ?: return null
        val originalId = o["original_id"]?.jsonPrimitive?.contentOrNull ?: return null
        // Only id, kind and original_id are required. bytes_estimate defaults to 0, and
        // is_local_only accepts a JSON boolean or the string "true"/"false", otherwise false.
        return FavoriteItem(
            id = id,
            kind = kind,
            originalId = originalId,
            originalChatId = o["original_chat_id"]?.jsonPrimitive?.contentOrNull,
            originalAuthorId = o["original_author_id"]?.jsonPrimitive?.contentOrNull,
            originalSentAt = o["original_sent_at"]?.jsonPrimitive?.contentOrNull,
            savedAt = o["saved_at"]?.jsonPrimitive?.contentOrNull,
            folderId = o["folder_id"]?.jsonPrimitive?.contentOrNull,
            note = o["note"]?.jsonPrimitive?.contentOrNull,
            bytesEstimate = o["bytes_estimate"]?.jsonPrimitive?.longOrNull ?: 0L,
            isLocalOnly = o["is_local_only"]?.jsonPrimitive?.booleanOrNull ?: (o["is_local_only"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false),
        )
    }

    /**
     * Загружает избранное категории с опциональными фильтрами.
     * При ошибке список категории очищается.
     */
    suspend fun loadCategory(
        kind: String,
        folderId: String? = null,
        search: String? = null,
        authorId: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        sort: String = "saved_at",
    ) {
        // Filters are stored before the request, even if it fails, so addItem, removeItem and
        // moveItem reload with the same filters.
        currentKind = kind
        currentFolderId = folderId
        currentSearch = search
        currentAuthorId = authorId
        currentDateFrom = dateFrom
        currentDateTo = dateTo
        currentSort = sort
        val items = runCatching {
            val resp = TransportManager.api.listFavorites(kind, folderId, search, authorId, dateFrom, dateTo, sort)
            (resp["items"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(::parseItem) } ?: emptyList()
        }.getOrElse { emptyList() }
        // The list is replaced with server items only, so local entries inserted by addLocalOnly
        // drop out of the map here.
        _itemsByKind.value = _itemsByKind.value.toMutableMap().apply { put(kind, items) }
    }

    suspend fun addItem(
        kind: String,
        originalId: String,
        originalChatId: String? = null,
        originalAuthorId: String? = null,
        originalSentAt: String? = null,
        folderId: String? = null,
        note: String? = null,
        bytesEstimate: Long = 0L,
    ): Result<String> = runCatching {
        val resp = TransportManager.api.addToFavorites(kind, originalId, originalChatId, originalAuthorId, originalSentAt, folderId, note, bytesEstimate)
        // A response without favorite_id still counts as success.
        val favoriteId = resp["favorite_id"]?.jsonPrimitive?.contentOrNull ?: ""
        // Перезагружаем текущую категорию
        if (currentKind == kind) {
            // loadCategory catches its own errors, so a failed reload does not fail this Result.
            loadCategory(kind, currentFolderId, currentSearch, currentAuthorId, currentDateFrom, currentDateTo, currentSort)
        }
        favoriteId
    }

    suspend fun removeItem(favoriteId: String, kind: String): Result<Unit> = runCatching {
        TransportManager.api.removeFromFavorites(favoriteId)
        if (currentKind == kind) {
            loadCategory(kind, currentFolderId, currentSearch, currentAuthorId, currentDateFrom, currentDateTo, currentSort)
        }
    }

    suspend fun moveItem(favoriteId: String, newFolderId: String?, kind: String): Result<Unit> = runCatching {
        TransportManager.api.moveFavorite(favoriteId, newFolderId)
        if (currentKind == kind) {
            loadCategory(kind, currentFolderId, currentSearch, currentAuthorId, currentDateFrom, currentDateTo, currentSort)
        }
    }

    /**
     * Вернуть байты медиа избранного: сначала из [FavoritesCache], иначе
     * через [downloader] с записью непустого результата в кэш.
     * [downloader] передаёт вызывающий, чтобы репозиторий не зависел от
     * сетевого клиента напрямую. При ошибке загрузки — null.
     */
    suspend fun loadMedia(
        ctx: Context,
        mediaId: String,
        downloader: suspend () -> ByteArray,
    ): ByteArray? {
        // A cache hit never calls downloader.
        FavoritesCache.read(ctx, mediaId)?.let { return it }
        return runCatching {
            val bytes = downloader()
            // Empty bytes are returned but not cached; null means only that downloader threw.
            if (bytes.isNotEmpty()) FavoritesCache.write(ctx, mediaId, bytes)
            bytes
        }.getOrNull()
    }

    /**
     * Если у юзера включён оффлайн-режим и медиа ещё нет в кэше — скачать
     * его и положить в [FavoritesCache]. При выключенном оффлайн-режиме — no-op.
     */
    suspend fun eagerCacheIfOffline(
        ctx: Context,
        mediaId: String,
        downloader: suspend () -> ByteArray,
    ) {
        // This reads the cached quota, so it depends on an earlier reloadQuota or setQuota.
        if (!quota.value.offlineEnabled) return
        if (FavoritesCache.has(ctx, mediaId)) return
        runCatching {
            val bytes = downloader()
            if (bytes.isNotEmpty()) FavoritesCache.write(ctx, mediaId, bytes)
        }
        // Молча ловим ошибку — офлайн-кэш best-effort.
    }

    fun cacheSize(ctx: Context): Long = FavoritesCache.size(ctx)

    fun clearCache(ctx: Context) {
        FavoritesCache.clear(ctx)
    }

    // ──────────────────────────────────────────────────────────────────
    // Локальное избранное. Хранится ТОЛЬКО на устройстве (SharedPreferences),
    // НИЧЕГО не отправляется на сервер.
    //
    //  - [readLocalOnly] — читает сохранённые локальные элементы;
    //  - [addLocalOnly] — создаёт запись с `isLocalOnly = true` в
    //                      SharedPreferences и НЕ ходит ни в одну
    //                      TransportManager-ручку;
    //  - [removeLocalOnly] — удаляет по local id;
    //  - [mergeLocalOnly] — подмешивает локальные элементы перед
    //                        серверными.
    // ──────────────────────────────────────────────────────────────────

    private const val LOCAL_PREFS = "calneria_favorites_local"
    private const val LOCAL_KEY = "items"

    /** Прочитать все локальные [FavoriteItem] (`isLocalOnly = true`) в порядке
     *  хранения — новые добавляются в начало. Пусто, если ещё ничего не
     *  сохранено или данные не читаются. */
    fun readLocalOnly(ctx: Context): List<FavoriteItem> {
        val sp = ctx.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val raw = sp.getString(LOCAL_KEY, null) ?: return emptyList()
        return runCatching {
            // One malformed entry fails the whole parse and the result is an empty list.
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                FavoriteItem(
                    id = o.optString("id"),
                    kind = o.optString("kind"),
                    originalId = o.optString("originalId"),
                    originalChatId = o.optStringOrNull("originalChatId"),
                    originalAuthorId = o.optStringOrNull("originalAuthorId"),
                    originalSentAt = o.optStringOrNull("originalSentAt"),
                    savedAt = o.optStringOrNull("savedAt"),
                    folderId = null, // локальные элементы хранятся без папки.
                    note = o.optStringOrNull("note"),
                    bytesEstimate = o.optLong("bytesEstimate", 0L),
                    isLocalOnly = true,
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Null optional fields are left out, and readLocalOnly maps missing keys back to null;
     * folderId and isLocalOnly are not stored because reading fixes them.
     */
    private fun writeLocalOnly(ctx: Context, items: List<FavoriteItem>) {
        val arr = JSONArray()
        for (it in items) {
            arr.put(JSONObject().apply {
                put("id", it.id)
                put("kind", it.kind)
                put("originalId", it.originalId)
                it.originalChatId?.let { v -> put("originalChatId", v) }
                it.originalAuthorId?.let { v -> put("originalAuthorId", v) }
                it.originalSentAt?.let { v -> put("originalSentAt", v) }
                it.savedAt?.let { v -> put("savedAt", v) }
                it.note?.let { v -> put("note", v) }
                put("bytesEstimate", it.bytesEstimate)
            })
        }
        // commit() writes synchronously, so the file is updated when this returns; the boolean
        // result is ignored.
        ctx.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .edit().putString(LOCAL_KEY, arr.toString()).commit()
    }

    /**
     * Сохранить элемент ТОЛЬКО локально.
     *
     *  - живёт на устройстве (SharedPreferences),
     *  - НИЧЕГО никому не отправляет,
     *  - сервер о нём НЕ знает.
     *
     * @param kind «image» | «message» | «audio» | «post» | «circle».
     * @param originalId id оригинала; также ключ кэша для байтов из [downloader].
     * @param note произвольная заметка.
     * @param downloader опциональная загрузка байтов для [loadMedia] — результат
     *   записывается в `FavoritesCache` по [originalId].
     * @return созданный локальный FavoriteItem (id = `local_<время>_<hex>`).
     */
    suspend fun addLocalOnly(
        ctx: Context,
        kind: String,
        originalId: String,
        originalChatId: String? = null,
        originalAuthorId: String? = null,
        originalSentAt: String? = null,
        note: String? = null,
        bytesEstimate: Long = 0L,
        downloader: (suspend () -> ByteArray)? = null,
    ): FavoriteItem {
        // Локальный id: время + случайный hex-суффикс; на сервере такой записи нет.
        val localId = "local_" + System.currentTimeMillis().toString() + "_" +
            (0..0xFFFF).random().toString(16)
        // ISO-8601 in UTC, ending in "Z".
        val savedAt = Instant.now().toString()
        val item = FavoriteItem(
            id = localId,
            kind = kind,
            originalId = originalId,
            originalChatId = originalChatId,
            originalAuthorId = originalAuthorId,
            originalSentAt = originalSentAt,
            savedAt = savedAt,
            folderId = null,
            note = note,
            bytesEstimate = bytesEstimate,
            isLocalOnly = true,
        )
        // Read–prepend–write keeps newest first, matching readLocalOnly's order.
        val current = readLocalOnly(ctx).toMutableList()
        current.add(0, item)
        writeLocalOnly(ctx, current)

        // Сразу кладём байты в кэш, чтобы [loadMedia] нашёл их без сети.
        if (downloader != null) {
            // A download failure is swallowed; the item stays saved. The bytes are keyed by
            // originalId, so loadMedia finds them only when called with that id.
            runCatching {
                val bytes = downloader()
                if (bytes.isNotEmpty()) {
                    FavoritesCache.write(ctx, originalId, bytes)
                }
            }
        }

        // Обновляем in-memory map текущей категории без refetch'а.
        if (currentKind == kind) {
            // Creates the category list if it is missing.
            _itemsByKind.value = _itemsByKind.value.toMutableMap().apply {
                val updated = (get(kind) ?: emptyList()).toMutableList()
                updated.add(0, item)
                put(kind, updated)
            }
        }
        return item
    }

    /** Удалить локальный элемент (по local id) из SharedPreferences и из
     *  in-memory map всех категорий. */
    fun removeLocalOnly(ctx: Context, localId: String) {
        val all = readLocalOnly(ctx)
        val remaining = all.filter { it.id != localId }
        // An unknown id rewrites the same list unchanged.
        writeLocalOnly(ctx, remaining)
        // Чистим in-memory map по всем категориям, не только по kind.
        _itemsByKind.value = _itemsByKind.value.toMutableMap().apply {
            // put here only replaces values of keys already present, which is not a structural
            // change, so iterating the same map stays valid.
            for ((k, list) in this) {
                if (list.any { it.id == localId }) {
                    put(k, list.filter { it.id != localId })
                }
            }
        }
    }

    /** Merge серверных элементов с локальным избранным той же категории —
     *  локальные идут в начале. */
    fun mergeLocalOnly(ctx: Context, kind: String, serverItems: List<FavoriteItem>): List<FavoriteItem> {
        // Local items go first and are not de-duplicated against server items; with no local items
        // the server list itself is returned.
        val local = readLocalOnly(ctx).filter { it.kind == kind }
        if (local.isEmpty()) return serverItems
        return local + serverItems
    }
}

/**
 * org.json optString returns the text "null" for a JSON null, so isNull is checked first.
 * Absent keys, JSON null and empty strings all yield null.
 */
internal fun JSONObject.optStringOrNull(key: String): String? {
    return if (has(key) && !isNull(key)) optString(key, "").ifEmpty { null } else null
}
