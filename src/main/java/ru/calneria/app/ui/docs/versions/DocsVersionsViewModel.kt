/*
 * Backs a document's version history screen: the version list, retention settings, a compare
 * selection, a single-version preview, a computed diff and a rollback preview, each exposed as a
 * read-only StateFlow over a private MutableStateFlow. Every server call goes through
 * TransportManager.api inside viewModelScope and reads the returned JsonObject field by field,
 * with defaults for missing keys. Any exception's message lands in error. Comparing needs two ids
 * picked through toggleSelectForCompare before compareSelected, and rolling back needs
 * startRollback to fill rollbackPreview before confirmRollback does anything.
 */
package ru.calneria.app.ui.docs.versions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

class DocsVersionsViewModel : ViewModel() {

    /**
     * Each successful load replaces the whole list. A failed load leaves the previous list in
     * place.
     */
    private val _items = MutableStateFlow<List<VersionRow>>(emptyList())
    val items: StateFlow<List<VersionRow>> = _items.asStateFlow()

    /**
     * Holds VersionSettingsUi defaults until loadSettings or saveSettings replaces it.
     */
    private val _settings = MutableStateFlow(VersionSettingsUi())
    val settings: StateFlow<VersionSettingsUi> = _settings.asStateFlow()

    /**
     * Keeps the last failure message, and later successes do not reset it. An exception without a
     * message sets it to null.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Ordered oldest pick first. compareSelected sends index 0 as the first version and index 1 as
     * the second.
     */
    private val _selectedForCompare = MutableStateFlow<List<String>>(emptyList())
    val selectedForCompare: StateFlow<List<String>> = _selectedForCompare.asStateFlow()

    private val _previewVersion = MutableStateFlow<VersionFull?>(null)
    val previewVersion: StateFlow<VersionFull?> = _previewVersion.asStateFlow()

    private val _comparePair = MutableStateFlow<Pair<VersionFull, VersionFull>?>(null)
    val comparePair: StateFlow<Pair<VersionFull, VersionFull>?> = _comparePair.asStateFlow()

    private val _diffOps = MutableStateFlow<List<DiffOp>>(emptyList())
    val diffOps: StateFlow<List<DiffOp>> = _diffOps.asStateFlow()

    private val _isComputingDiff = MutableStateFlow(false)
    val isComputingDiff: StateFlow<Boolean> = _isComputingDiff.asStateFlow()

    /**
     * computeDiff compares this against the running coroutine's Job to tell whether that diff is
     * still the current one.
     */
    private var diffJob: Job? = null

    private val _rollbackPreview = MutableStateFlow<RollbackPreview?>(null)
    val rollbackPreview: StateFlow<RollbackPreview?> = _rollbackPreview.asStateFlow()

    /**
     * A missing versions key yields an empty list rather than an error. An element that is not an
     * object throws, so the whole list update is skipped and the message goes to error.
     */
    fun load(docId: String) { viewModelScope.launch {
        try {
            val obj = TransportManager.api.docsVersionsList(docId, 200, 0)
            val arr = obj["versions"]?.jsonArray ?: JsonArray(emptyList())
            _items.value = arr.mapNotNull { el ->
                val o = el.jsonObject
                // Rows without an id are skipped
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                VersionRow(
                    id = id,
                    versionNo = o["version_no"]?.jsonPrimitive?.intOrNull ?: 0,
                    authorId = o["author_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    title = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                    charCount = o["char_count"]?.jsonPrimitive?.intOrNull ?: 0,
                    isSequential = o["is_sequential"]?.jsonPrimitive?.booleanOrNull ?: false,
                    isFinalized = o["is_finalized"]?.jsonPrimitive?.booleanOrNull ?: false,
                    conflictBranch = o["conflict_branch"]?.jsonPrimitive?.contentOrNull,
                    conflictGroupId = o["conflict_group_id"]?.jsonPrimitive?.contentOrNull,
                    label = o["label"]?.jsonPrimitive?.contentOrNull,
                    note = o["note"]?.jsonPrimitive?.contentOrNull ?: "",
                    createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull ?: ""
                )
            }
        } catch (e: Exception) { _error.value = e.message }
    }}

    fun loadSettings(docId: String) { viewModelScope.launch {
        try {
            val obj = TransportManager.api.docsVersionsGetSettings(docId)
            // With no settings object, the current settings stay unchanged. The defaults 7, 100
            // and 5 apply only to individual missing fields.
            val s = obj["settings"]?.jsonObject ?: return@launch
            _settings.value = VersionSettingsUi(
                retentionDays = s["retention_days"]?.jsonPrimitive?.intOrNull ?: 7,
                maxVersions = s["max_versions"]?.jsonPrimitive?.intOrNull ?: 100,
                autoSaveMinutes = s["auto_save_minutes"]?.jsonPrimitive?.intOrNull ?: 5
            )
        } catch (e: Exception) { _error.value = e.message }
    }}

    fun saveSettings(docId: String, retentionDays: Int, maxVersions: Int, autoSaveMinutes: Int) { viewModelScope.launch {
        try {
            TransportManager.api.docsVersionsSetSettings(docId, retentionDays, maxVersions, autoSaveMinutes)
            // Local state changes only after the request returns without throwing. It uses the
            // passed values rather than re-reading them from the server.
            _settings.value = VersionSettingsUi(retentionDays, maxVersions, autoSaveMinutes)
        } catch (e: Exception) { _error.value = e.message }
    }}

    /**
     * For example, with [A, B] selected, toggling C gives [B, C], and toggling A instead gives
     * [B].
     */
    fun toggleSelectForCompare(id: String) {
        val cur = _selectedForCompare.value.toMutableList()
        if (id in cur) cur.remove(id)
        else {
            // At most two versions can be selected; the oldest selection is dropped
            if (cur.size >= 2) cur.removeAt(0)
            cur.add(id)
        }
        _selectedForCompare.value = cur
    }

    fun clearSelection() { _selectedForCompare.value = emptyList() }

    fun openVersion(id: String) { viewModelScope.launch {
        try {
            val obj = TransportManager.api.docsVersionsGet(id)
            // A response without a version object leaves any earlier preview showing.
            val ver = obj["version"]?.jsonObject ?: return@launch
            _previewVersion.value = parseFull(ver)
        } catch (e: Exception) { _error.value = e.message }
    }}

    fun closePreview() { _previewVersion.value = null }

    /**
     * Cancelling diffJob keeps an in-flight diff from writing diffOps after the compare view
     * closes. Cancellation takes effect when withContext returns, so the assignment is skipped.
     */
    fun closeCompare() { diffJob?.cancel(); _comparePair.value = null; _diffOps.value = emptyList() }

    fun closeRollback() { _rollbackPreview.value = null }

    /**
     * The selection is read before launching, so toggles made while the request runs do not change
     * which versions are compared.
     */
    fun compareSelected(mode: String) {
        val sel = _selectedForCompare.value
        if (sel.size != 2) return
        viewModelScope.launch {
            try {
                val obj = TransportManager.api.docsVersionsCompare(sel[0], sel[1])
                val comp = obj["compare"]?.jsonObject ?: return@launch
                // If compare, a or b is missing, the coroutine ends quietly with no error and
                // comparePair unchanged.
                val a = parseFull(comp["a"]?.jsonObject ?: return@launch)
                val b = parseFull(comp["b"]?.jsonObject ?: return@launch)
                // The new pair becomes visible while diffOps still holds the previous result,
                // until computeDiff finishes.
                _comparePair.value = a to b
                computeDiff(a.body, b.body, mode)
            } catch (e: Exception) { _error.value = e.message }
        }
    }

    /**
     * Re-diffs the stored bodies without a server request, and does nothing if no comparison is
     * open.
     */
    fun changeDiffMode(mode: String) {
        val pair = _comparePair.value ?: return
        computeDiff(pair.first.body, pair.second.body, mode)
    }

    /**
     * Each call cancels the previous diff and launches its own coroutine, and the diff runs on
     * Dispatchers.Default to keep it off the main thread. The finally block clears the busy flag
     * whether the diff returns or throws, unless a newer diff has replaced this one.
     */
    private fun computeDiff(a: String, b: String, mode: String) {
        diffJob?.cancel()
        diffJob = viewModelScope.launch {
            _isComputingDiff.value = true
            try {
                val result = withContext(Dispatchers.Default) {
                    DiffEngine.diff(a, b, mode)
                }
                _diffOps.value = result
            } finally {
                // Example: diff 1 is running when changeDiffMode starts diff 2. Diff 1's finally
                // sees that diffJob is now diff 2, so the flag stays true until diff 2 ends.
                if (diffJob == coroutineContext[Job]) _isComputingDiff.value = false
            }
        }
    }

    fun startRollback(docId: String, targetVersionId: String) {
        viewModelScope.launch {
            try {
                val obj = TransportManager.api.docsVersionsPreviewRollback(docId, targetVersionId)
                // Only a missing preview object aborts. A missing current or target object just
                // yields empty strings and a version number of 0.
                val preview = obj["preview"]?.jsonObject ?: return@launch
                val current = preview["current"]?.jsonObject
                val target = preview["target"]?.jsonObject
                _rollbackPreview.value = RollbackPreview(
                    docId = docId,
                    targetId = targetVersionId,
                    currentTitle = current?.get("title")?.jsonPrimitive?.contentOrNull ?: "",
                    currentBody = current?.get("body")?.jsonPrimitive?.contentOrNull ?: "",
                    targetTitle = target?.get("title")?.jsonPrimitive?.contentOrNull ?: "",
                    targetBody = target?.get("body")?.jsonPrimitive?.contentOrNull ?: "",
                    targetVersionNo = target?.get("version_no")?.jsonPrimitive?.intOrNull ?: 0,
                    targetAuthor = target?.get("author_id")?.jsonPrimitive?.contentOrNull ?: "",
                    targetCreatedAt = target?.get("created_at")?.jsonPrimitive?.contentOrNull ?: ""
                )
            } catch (e: Exception) { _error.value = e.message }
        }
    }

    /**
     * The preview is read before launching, and its docId and targetId decide what gets rolled
     * back.
     */
    fun confirmRollback(onDone: () -> Unit) {
        val p = _rollbackPreview.value ?: return
        viewModelScope.launch {
            try {
                val obj = TransportManager.api.docsVersionsRollback(p.docId, p.targetId, confirm = true)
                val ok = obj["ok"]?.jsonPrimitive?.booleanOrNull ?: false
                if (ok) {
                    _rollbackPreview.value = null
                    // load starts its own coroutine, so onDone runs before the refreshed list
                    // arrives.
                    load(p.docId)
                    onDone()
                } else {
                    // On failure the preview is kept, so confirming again retries the same
                    // rollback. The fixed text is used when the server sends no error string.
                    _error.value = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Откат не выполнен"
                }
            } catch (e: Exception) { _error.value = e.message }
        }
    }

    /**
     * The list is reloaded only if finalizing did not throw. The finalize response itself is
     * ignored.
     */
    fun finalizeVersion(docId: String, versionId: String) {
        viewModelScope.launch {
            try { TransportManager.api.docsVersionsFinalize(versionId); load(docId) }
            catch (e: Exception) { _error.value = e.message }
        }
    }

    /**
     * The list is reloaded only after the label request returns without throwing.
     */
    fun setLabel(docId: String, versionId: String, label: String?) {
        viewModelScope.launch {
            // A blank label is sent as null
            try { TransportManager.api.docsVersionsLabel(versionId, label.takeIf { !it.isNullOrBlank() }); load(docId) }
            catch (e: Exception) { _error.value = e.message }
        }
    }

    /**
     * Unlike list rows, a missing id becomes an empty string instead of dropping the entry.
     * conflictBranch and label stay null when absent, and every other field gets an empty or zero
     * default.
     */
    private fun parseFull(o: JsonObject): VersionFull = VersionFull(
        id = o["id"]?.jsonPrimitive?.contentOrNull ?: "",
        docId = o["doc_id"]?.jsonPrimitive?.contentOrNull ?: "",
        versionNo = o["version_no"]?.jsonPrimitive?.intOrNull ?: 0,
        title = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
        body = o["body"]?.jsonPrimitive?.contentOrNull ?: "",
        authorId = o["author_id"]?.jsonPrimitive?.contentOrNull ?: "",
        createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
        isFinalized = o["is_finalized"]?.jsonPrimitive?.booleanOrNull ?: false,
        conflictBranch = o["conflict_branch"]?.jsonPrimitive?.contentOrNull,
        label = o["label"]?.jsonPrimitive?.contentOrNull,
        note = o["note"]?.jsonPrimitive?.contentOrNull ?: ""
    )
}
