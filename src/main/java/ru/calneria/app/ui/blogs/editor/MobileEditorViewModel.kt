/*
 * Holds the editable settings of one blog post as state flows. When built, it creates a new draft
 * or loads an existing post, and it sends the settings to the backend on save, publish or
 * schedule. Setters only change local flows, and nothing reaches the server until saveDraftNow,
 * publish or schedule run applyFields. applyFields merges the editor's title, HTML and preview
 * text with the flow values, then replaces the post's marks. These calls need a post id; for a new
 * post it arrives only when the create request returns, and until then they report failure without
 * any request.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogPostModel
import ru.calneria.app.data.api.ContentMarkCatalogModel

/**
 * ViewModel мобильного редактора постов блога.
 *
 * Жизненный цикл:
 *   1. init — создаёт draft через ApiEndpoints.blogPostCreate (если existingPostId == null)
 *      либо загружает существующий через ApiEndpoints.blogPostGet.
 *   2. updateXxx(...) — мутирует UI-state.
 *   3. saveDraftNow(stateJson) — сохраняет все поля state.
 *   4. publish(stateJson) — сохраняет + ApiEndpoints.blogPostPublish.
 *   5. schedule(when) — сохраняет + ApiEndpoints.blogPostSchedule.
 */
class MobileEditorViewModel(
    val blogId: String,
    private val existingPostId: String? = null
) : ViewModel() {

    // ──────────────────────────────────────────────────────────────────
    // Public state
    // ──────────────────────────────────────────────────────────────────

    private val _postId = MutableStateFlow(existingPostId)
    /**
     * For an existing post this holds the given id from the start; for a new post it stays null
     * until blogPostCreate returns an id.
     */
    val postId: StateFlow<String?> = _postId.asStateFlow()

    /**
     * Starts as true so the UI shows progress before the bootstrap coroutine runs. It turns false
     * after the create or load step, whether that step succeeded or failed.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Only bootstrap failures are written here; save, publish and schedule report their errors
     * through their callbacks instead.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * True while applyFields and any following publish or schedule request run; each call resets
     * it in its finally block.
     */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    // Поля поста (privacy, scheduled, tags)
    private val _privacy = MutableStateFlow("public")
    val privacy: StateFlow<String> = _privacy.asStateFlow()

    private val _scheduledAt = MutableStateFlow<String?>(null)
    val scheduledAt: StateFlow<String?> = _scheduledAt.asStateFlow()

    private val _tagsRaw = MutableStateFlow("")
    val tagsRaw: StateFlow<String> = _tagsRaw.asStateFlow()

    /**
     * Tri-state string: "on" and "off" map to true and false in applyFields, and any other value,
     * such as "default", is sent as JSON null.
     */
    private val _commentsEnabled = MutableStateFlow("default")
    val commentsEnabled: StateFlow<String> = _commentsEnabled.asStateFlow()

    private val _tocEnabled = MutableStateFlow("default")
    val tocEnabled: StateFlow<String> = _tocEnabled.asStateFlow()

    // Маркеры
    private val _selectedMarks = MutableStateFlow<Set<String>>(emptySet())
    val selectedMarks: StateFlow<Set<String>> = _selectedMarks.asStateFlow()

    private val _marksCatalog = MutableStateFlow<List<ContentMarkCatalogModel>>(emptyList())
    val marksCatalog: StateFlow<List<ContentMarkCatalogModel>> = _marksCatalog.asStateFlow()

    // Завершение редактирования (после publish/schedule)
    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished.asStateFlow()

    init { bootstrap() }

    // ──────────────────────────────────────────────────────────────────
    // Setters
    // ──────────────────────────────────────────────────────────────────

    fun updatePrivacy(v: String) { _privacy.value = v }
    fun updateScheduledAt(v: String?) { _scheduledAt.value = v }
    fun updateTagsRaw(v: String) { _tagsRaw.value = v }
    fun updateCommentsEnabled(v: String) { _commentsEnabled.value = v }
    fun updateTocEnabled(v: String) { _tocEnabled.value = v }
    /**
     * Removes the code if it is already selected and adds it otherwise; being a set, it can never
     * hold the same code twice.
     */
    fun toggleMark(code: String) {
        _selectedMarks.value = if (code in _selectedMarks.value) _selectedMarks.value - code else _selectedMarks.value + code
    }

    // ──────────────────────────────────────────────────────────────────
    // Bootstrap — создание draft / загрузка существующего
    // ──────────────────────────────────────────────────────────────────

    private fun bootstrap() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Параллельно: каталог маркеров + bootstrap поста.
                launch { loadMarksCatalog() }
                if (existingPostId == null) {
                    // The draft is created with no fields; title, body and the rest are written on
                    // the first save.
                    val newPid = ApiEndpoints.blogPostCreate(blogId, emptyMap())
                    _postId.value = newPid
                } else {
                    val details = ApiEndpoints.blogPostGet(existingPostId)
                    seed(details)
                }
                _loading.value = false
            } catch (e: Exception) {
                // Uses a fixed fallback text when the exception carries no message.
                _error.value = e.message ?: "Не удалось создать пост"
                _loading.value = false
            }
        }
    }

    /**
     * Copies a loaded post into the flows. Nullable booleans become "default", "on" or "off", and
     * tags are joined with ", ", so ["a","b"] becomes "a, b", which parseTags splits back into the
     * same list.
     */
    private fun seed(p: BlogPostModel) {
        _privacy.value = p.privacyLevel
        _tagsRaw.value = p.tags.joinToString(", ")
        _commentsEnabled.value = when (p.commentsEnabled) {
            null -> "default"
            true -> "on"
            false -> "off"
        }
        _tocEnabled.value = when (p.tocEnabled) {
            null -> "default"
            true -> "on"
            false -> "off"
        }
        _selectedMarks.value = p.contentMarks.toSet()
        _scheduledAt.value = p.scheduledAt
    }

    private suspend fun loadMarksCatalog() {
        try {
            val cat = ApiEndpoints.contentMarksListCatalog()
            // Only active catalog entries are kept.
            _marksCatalog.value = cat.filter { it.isActive }
        } catch (_: Exception) {
            // Ошибка загрузки каталога игнорируется, каталог остаётся пустым.
        }
    }

    // ──────────────────────────────────────────────────────────────────
    // Save / Publish / Schedule
    // ──────────────────────────────────────────────────────────────────

    /**
     * Сохраняет все поля + заголовок (из stateJson) в бекенд.
     */
    fun saveDraftNow(stateJson: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // With no post id yet, this reports false at once and never sets saving.
            val pid = _postId.value ?: run { onDone(false); return@launch }
            _saving.value = true
            try {
                applyFields(pid, stateJson)
                onDone(true)
            } catch (e: Exception) {
                // Any failure in applyFields is reduced to false, with no message passed on.
                onDone(false)
            } finally {
                _saving.value = false
            }
        }
    }

    /** Сохранить + опубликовать. */
    fun publish(stateJson: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pid = _postId.value ?: run { onDone(false, "Пост ещё не создан"); return@launch }
            _saving.value = true
            try {
                applyFields(pid, stateJson)
                // Publishing runs only after applyFields finishes without throwing. If the publish
                // request itself fails, the fields are already saved but finished stays false.
                ApiEndpoints.blogPostPublish(pid)
                _finished.value = true
                onDone(true, null)
            } catch (e: Exception) {
                onDone(false, e.message ?: "Не удалось опубликовать")
            } finally {
                _saving.value = false
            }
        }
    }

    /** Сохранить + запланировать. isoWhen — ISO-8601 строка. */
    fun schedule(stateJson: String, isoWhen: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pid = _postId.value ?: run { onDone(false, "Пост ещё не создан"); return@launch }
            _saving.value = true
            try {
                applyFields(pid, stateJson)
                // isoWhen is passed to the backend unchanged.
                ApiEndpoints.blogPostSchedule(pid, isoWhen)
                _finished.value = true
                onDone(true, null)
            } catch (e: Exception) {
                onDone(false, e.message ?: "Не удалось запланировать")
            } finally {
                _saving.value = false
            }
        }
    }

    private suspend fun applyFields(pid: String, stateJson: String) {
        // 1. Извлекаем title, html и preview_text из stateJson.
        val parsed = runCatching {
            // Invalid JSON, or JSON whose top level is not an object, yields null. All three
            // strings then fall back to "", so an empty title and body are sent.
            Json.parseToJsonElement(stateJson).jsonObject
        }.getOrNull()
        val title = parsed?.getString("title") ?: ""
        val bodyHtml = parsed?.getString("html") ?: ""
        // A blank preview text is sent as JSON null rather than as an empty string.
        val previewText = parsed?.getString("preview_text") ?: ""

        // 2. Сохраняем все поля
        ApiEndpoints.blogPostEdit(
            pid,
            mapOf(
                "title" to JsonPrimitive(title),
                "body_html" to JsonPrimitive(bodyHtml),
                "privacy_level" to JsonPrimitive(_privacy.value),
                "preview_text" to (if (previewText.isNotBlank()) JsonPrimitive(previewText) else JsonNull),
                "tags" to buildJsonArray {
                    // Tags are normalized before sending, so the raw text " a, b,,a " is sent as
                    // ["a","b"].
                    parseTags(_tagsRaw.value).forEach { add(JsonPrimitive(it)) }
                },
                "comments_enabled" to when (_commentsEnabled.value) {
                    "on" -> JsonPrimitive(true); "off" -> JsonPrimitive(false); else -> JsonNull
                },
                "toc_enabled" to when (_tocEnabled.value) {
                    "on" -> JsonPrimitive(true); "off" -> JsonPrimitive(false); else -> JsonNull
                }
            )
        )

        // 3. Сохраняем маркеры
        val set = _selectedMarks.value.toList()
        // Marks are sent only after blogPostEdit returns; if the edit throws, this call is skipped
        // and the error reaches the caller.
        ApiEndpoints.blogPostSetMarks(pid, set)
    }

    /**
     * Splits on commas, trims each piece, drops empty pieces and keeps the first of any
     * duplicates, in their original order.
     */
    private fun parseTags(raw: String): List<String> =
        raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}
