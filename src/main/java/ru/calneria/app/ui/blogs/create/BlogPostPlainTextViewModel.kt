package ru.calneria.app.ui.blogs.create

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel
import ru.calneria.app.data.api.BlogPostModel
import ru.calneria.app.data.api.ContentMarkCatalogModel

/**
 * VM для plain-text редактора поста блога. Каждые 30 секунд автосохраняет
 * заголовок, body и превью через [ApiEndpoints.blogPostAutosave].
 *
 * Body вводится обычным текстом (параграфы разделены пустой строкой)
 * и перед сохранением конвертируется в HTML.
 */
class BlogPostPlainTextViewModel(
    val blogId: String,
    private val existingPostId: String? = null,
) : ViewModel() {

    private val _postId = MutableStateFlow<String?>(existingPostId)
    val postId: StateFlow<String?> = _postId.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    // Поля формы
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    private val _body = MutableStateFlow("")  // plain text, '\n\n' = новый параграф
    val body: StateFlow<String> = _body.asStateFlow()
    private val _preview = MutableStateFlow("")
    val preview: StateFlow<String> = _preview.asStateFlow()
    private val _privacy = MutableStateFlow("public")
    val privacy: StateFlow<String> = _privacy.asStateFlow()
    private val _scheduledAt = MutableStateFlow<String?>(null)  // ISO если запланировано
    val scheduledAt: StateFlow<String?> = _scheduledAt.asStateFlow()
    private val _tagsRaw = MutableStateFlow("")  // comma-separated
    val tagsRaw: StateFlow<String> = _tagsRaw.asStateFlow()
    private val _commentsEnabled = MutableStateFlow("default")
    val commentsEnabled: StateFlow<String> = _commentsEnabled.asStateFlow()  // default/on/off
    private val _tocEnabled = MutableStateFlow("default")
    val tocEnabled: StateFlow<String> = _tocEnabled.asStateFlow()
    private val _selectedMarks = MutableStateFlow<Set<String>>(emptySet())
    val selectedMarks: StateFlow<Set<String>> = _selectedMarks.asStateFlow()
    private val _marksCatalog = MutableStateFlow<List<ContentMarkCatalogModel>>(emptyList())
    val marksCatalog: StateFlow<List<ContentMarkCatalogModel>> = _marksCatalog.asStateFlow()

    private val _blog = MutableStateFlow<BlogModel?>(null)
    val blog: StateFlow<BlogModel?> = _blog.asStateFlow()

    private val _finished = MutableStateFlow(false)
    val finished: StateFlow<Boolean> = _finished.asStateFlow()

    private var autosaveJob: Job? = null

    init { bootstrap() }

    fun updateTitle(v: String) { _title.value = v }
    fun updateBody(v: String) { _body.value = v }
    fun updatePreview(v: String) { _preview.value = v }
    fun updatePrivacy(v: String) { _privacy.value = v }
    fun updateScheduledAt(v: String?) { _scheduledAt.value = v }
    fun updateTagsRaw(v: String) { _tagsRaw.value = v }
    fun updateCommentsEnabled(v: String) { _commentsEnabled.value = v }
    fun updateTocEnabled(v: String) { _tocEnabled.value = v }
    fun toggleMark(code: String) {
        _selectedMarks.value = if (code in _selectedMarks.value) _selectedMarks.value - code
        else _selectedMarks.value + code
    }

    private fun bootstrap() {
        viewModelScope.launch {
            _loading.value = true; _error.value = null
            try {
                // Catalog and blog load alongside post creation. Both loaders swallow their own
                // errors, so a failure there neither cancels this coroutine nor sets the error.
                launch { loadMarksCatalog() }
                launch { loadBlog() }
                if (existingPostId == null) {
                    // A new post is created on the server before editing starts. Autosave, saving,
                    // publishing and scheduling all need this id.
                    _postId.value = ApiEndpoints.blogPostCreate(blogId, emptyMap())
                } else {
                    val p = ApiEndpoints.blogPostGet(existingPostId)
                    seedFromPost(p)
                }
                _loading.value = false
                // Autosave starts only once the post id is known and the form is seeded, so the
                // initial empty fields never overwrite a loaded post.
                startAutosaveLoop()
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось создать пост"
                _loading.value = false
            }
        }
    }

    private fun seedFromPost(p: BlogPostModel) {
        _title.value = p.title
        _body.value = stripHtml(p.bodyHtml)
        _preview.value = p.previewText.orEmpty()
        _privacy.value = p.privacyLevel
        _tagsRaw.value = p.tags.joinToString(", ")
        // A null flag maps to "default", so the server's unset state survives a round trip through
        // applyFields.
        _commentsEnabled.value = when (p.commentsEnabled) {
            null -> "default"; true -> "on"; false -> "off"
        }
        _tocEnabled.value = when (p.tocEnabled) {
            null -> "default"; true -> "on"; false -> "off"
        }
        _selectedMarks.value = p.contentMarks.toSet()
        _scheduledAt.value = p.scheduledAt
    }

    /** Plain-text body (где '\n\n' = новый параграф) → HTML для сервера. */
    private fun bodyToHtml(plain: String): String {
        if (plain.isBlank()) return ""
        // Escapes "&" first so the "&" in later entities is not escaped again. Example: "a<b\n\nc"
        // becomes "<p>a&lt;b</p><p>c</p>", and a single "\n" inside a paragraph becomes "<br>".
        return plain.split("\n\n")
            .joinToString("") { chunk ->
                "<p>" + chunk
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\n", "<br>") + "</p>"
            }
    }

    /** Примитивное извлечение текста из HTML body_html для редактирования. */
    private fun stripHtml(html: String): String {
        if (html.isBlank()) return ""
        // Undoes bodyToHtml in reverse: "&amp;" is decoded last, so "&amp;lt;" becomes the text
        // "&lt;", not "<". Any other tags are dropped and other entities stay as they are.
        return html
            .replace(Regex("(?i)</p>\\s*<p>"), "\n\n")
            .replace(Regex("(?i)<br\\s*/?>"), "\n")
            .replace(Regex("(?is)<[^>]+>"), "")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .trim()
    }

    private suspend fun loadMarksCatalog() {
        try {
            val items = ApiEndpoints.contentMarksListCatalog()
            _marksCatalog.value = items.filter { it.isActive }
        } catch (_: Exception) {}
    }

    private suspend fun loadBlog() {
        try {
            _blog.value = ApiEndpoints.blogGet(blogId)
        } catch (_: Exception) {}
    }

    private fun startAutosaveLoop() {
        // Cancels any earlier loop so only one autosave timer runs.
        autosaveJob?.cancel()
        autosaveJob = viewModelScope.launch {
            while (true) {
                // The delay is outside runCatching, so cancelling the job stops the loop here.
                // Autosave failures only skip one 30-second round.
                kotlinx.coroutines.delay(30_000)
                runCatching { autosave() }
            }
        }
    }

    private suspend fun autosave() {
        // Autosave sends only title, body and preview. A blank preview is left out rather than
        // cleared, unlike in applyFields.
        val pid = _postId.value ?: return
        val patch = kotlinx.serialization.json.buildJsonObject {
            put("title", JsonPrimitive(_title.value))
            put("body_html", JsonPrimitive(bodyToHtml(_body.value)))
            if (_preview.value.isNotBlank()) put("preview_text", JsonPrimitive(_preview.value))
        }
        try {
            ApiEndpoints.blogPostAutosave(pid, blogId, patch)
        } catch (_: Exception) {
            // не паникуем — в следующую итерацию retry
        }
    }

    /** Сохранить как черновик вручную. */
    fun saveDraftNow(onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            // Before the post exists, the caller is told the save failed and the saving flag is
            // never raised.
            val pid = _postId.value ?: return@launch onDone(false)
            _saving.value = true
            try { applyFields(pid); onDone(true) } catch (_: Exception) { onDone(false) }
            finally { _saving.value = false }
        }
    }

    fun publish(onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pid = _postId.value ?: return@launch onDone(false, "Пост ещё не создан")
            _saving.value = true
            try {
                // The fields are saved before publishing, so the published post has the current
                // form contents.
                applyFields(pid)
                ApiEndpoints.blogPostPublish(pid)
                // Set only after both the save and the publish succeed. On any failure the caller
                // gets the message and the editor stays open.
                _finished.value = true
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Не удалось опубликовать") }
            finally { _saving.value = false }
        }
    }

    fun schedule(publishAtIso: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val pid = _postId.value ?: return@launch onDone(false, "Пост ещё не создан")
            _saving.value = true
            try {
                applyFields(pid)
                ApiEndpoints.blogPostSchedule(pid, publishAtIso)
                _finished.value = true
                onDone(true, null)
            } catch (e: Exception) { onDone(false, e.message ?: "Не удалось запланировать") }
            finally { _saving.value = false }
        }
    }

    private suspend fun applyFields(pid: String) {
        // Sends every form field. "default" for comments and TOC becomes JSON null, the reverse of
        // seedFromPost.
        val patch: Map<String, JsonElement> = buildMap {
            put("title", JsonPrimitive(_title.value))
            put("body_html", JsonPrimitive(bodyToHtml(_body.value)))
            put("privacy_level", JsonPrimitive(_privacy.value))
            // A blank preview is sent as JSON null. A manual save therefore clears it, which
            // autosave never does.
            put("preview_text", if (_preview.value.isBlank()) JsonNull else JsonPrimitive(_preview.value))
            put("tags", kotlinx.serialization.json.buildJsonArray {
                parseTags(_tagsRaw.value).forEach { add(JsonPrimitive(it)) }
            })
            // tri-state bool → Json
            when (_commentsEnabled.value) {
                "on" -> put("comments_enabled", JsonPrimitive(true))
                "off" -> put("comments_enabled", JsonPrimitive(false))
                else -> put("comments_enabled", JsonNull)
            }
            when (_tocEnabled.value) {
                "on" -> put("toc_enabled", JsonPrimitive(true))
                "off" -> put("toc_enabled", JsonPrimitive(false))
                else -> put("toc_enabled", JsonNull)
            }
        }
        ApiEndpoints.blogPostEdit(pid, patch)
        // Marks через отдельный endpoint
        val marks: List<String> = _selectedMarks.value.toList()
        // Marks go through a separate call after the edit. If the edit throws, the marks are not
        // sent.
        ApiEndpoints.blogPostSetMarks(pid, marks)
    }

    /**
     * Example: " a, ,b,a" gives ["a", "b"]. Empty entries and repeats are dropped, and order of
     * first use is kept.
     */
    private fun parseTags(raw: String): List<String> = raw
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    override fun onCleared() {
        autosaveJob?.cancel()
        super.onCleared()
    }
}
