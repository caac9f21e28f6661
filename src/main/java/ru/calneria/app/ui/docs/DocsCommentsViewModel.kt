/*
 * Holds one document's comments for the UI: root comments, reply lists for each root, and search
 * results, each shown as a read-only StateFlow over a private mutable one. setDoc must come first,
 * because load, loadReplies, create and search return at once while no document id is set. Each
 * server call runs in viewModelScope through TransportManager.api, and an exception only puts its
 * message into error. Create, resolve, reopen and delete change nothing locally; they call the
 * server, then reload the affected list. Responses carry a "comments" or "results" array, which
 * parseList turns into DocComment values.
 */
package ru.calneria.app.ui.docs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// Комментарии документа: корневые, ответы на них и поиск по комментариям.
class DocsCommentsViewModel : ViewModel() {
    /**
     * Null until setDoc. load reads it again after the response to spot a document switch during
     * the request.
     */
    private val _docId = MutableStateFlow<String?>(null)
    private val _roots = MutableStateFlow<List<DocComment>>(emptyList())
    val roots: StateFlow<List<DocComment>> = _roots.asStateFlow()
    /**
     * Reply lists keyed by root comment id. An entry appears only after loadReplies succeeds for
     * that root, and each reload replaces it whole.
     */
    private val _replies = MutableStateFlow<Map<String, List<DocComment>>>(emptyMap())
    val replies: StateFlow<Map<String, List<DocComment>>> = _replies.asStateFlow()
    /**
     * Used for root lists and search only, since loadReplies always asks for resolved replies too.
     */
    private val _includeResolved = MutableStateFlow(false)
    val includeResolved: StateFlow<Boolean> = _includeResolved.asStateFlow()
    private val _searchResults = MutableStateFlow<List<DocComment>>(emptyList())
    val searchResults: StateFlow<List<DocComment>> = _searchResults.asStateFlow()
    /**
     * Set true when a non-blank query starts, and set false only by a blank query.
     */
    private val _searching = MutableStateFlow(false)
    val searching: StateFlow<Boolean> = _searching.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun setDoc(id: String) {
        _docId.value = id
        load()
    }

    /**
     * Only the root list is refetched; open reply lists and search results keep their earlier
     * filter.
     */
    fun toggleIncludeResolved(v: Boolean) {
        _includeResolved.value = v
        load()
    }

    fun load() {
        val id = _docId.value ?: return
        // Earlier loads are not cancelled, so when calls for the same document overlap, whichever
        // response finishes last sets the roots.
        viewModelScope.launch {
            try {
                val r =
                    TransportManager.api.docsCommentsList(id, _includeResolved.value, null)
                val arr = r["comments"]?.jsonArray ?: JsonArray(emptyList())
                // Compared with the id captured before the request, so a list for a document the
                // user has since left is dropped.
                if (_docId.value == id) _roots.value = parseList(arr)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun loadReplies(rootId: String) {
        val id = _docId.value ?: return
        viewModelScope.launch {
            try {
                val r =
                    TransportManager.api.docsCommentsList(
                        id,
                        true,
                        parentCommentId = rootId,
                    )
                val arr = r["comments"]?.jsonArray ?: JsonArray(emptyList())
                val list = parseList(arr)
                // A new map is assigned because StateFlow skips equal values; changing the current
                // map in place and assigning it back would notify no collector.
                val cur = _replies.value.toMutableMap()
                cur[rootId] = list
                _replies.value = cur
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun create(
        body: String,
        parentId: String?,
        anchorStart: Int?,
        anchorEnd: Int?,
        anchorQuote: String?,
    ) {
        val id = _docId.value ?: return
        // A blank body is dropped with no request and no error.
        if (body.isBlank()) return
        viewModelScope.launch {
            try {
                TransportManager.api.docsCommentsCreate(
                    id,
                    body,
                    parentId,
                    anchorStart,
                    anchorEnd,
                    anchorQuote,
                )
                // A reply refreshes its thread and the roots, whose reply counts open the thread.
                if (parentId != null) loadReplies(parentId)
                load()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun resolve(
        id: String,
        parentRoot: String?,
    ) {
        viewModelScope.launch {
            try {
                TransportManager.api.docsCommentsResolve(id)
                // A reply's change reloads only its thread. A root's change reloads the roots, and
                // with includeResolved false a freshly resolved root then leaves the list.
                if (parentRoot != null) loadReplies(parentRoot) else load()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun reopen(
        id: String,
        parentRoot: String?,
    ) {
        viewModelScope.launch {
            try {
                TransportManager.api.docsCommentsReopen(id)
                if (parentRoot != null) loadReplies(parentRoot) else load()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun delete(
        id: String,
        parentRoot: String?,
    ) {
        viewModelScope.launch {
            try {
                TransportManager.api.docsCommentsDelete(id)
                // Roots reload even after deleting a reply, because the root's repliesCount
                // changes.
                if (parentRoot != null) loadReplies(parentRoot)
                load()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun search(query: String) {
        val id = _docId.value ?: return
        // A blank query clears results without a request. The document check runs first, so with
        // no document the old results stay.
        if (query.isBlank()) {
            _searching.value = false
            _searchResults.value = emptyList()
            return
        }
        _searching.value = true
        viewModelScope.launch {
            try {
                val r =
                    TransportManager.api.docsCommentsSearch(
                        id,
                        query,
                        _includeResolved.value,
                    )
                val arr = r["results"]?.jsonArray ?: JsonArray(emptyList())
                // No document check here, so overlapping searches leave whichever response arrives
                // last.
                _searchResults.value = parseList(arr)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    private fun parseList(arr: JsonArray): List<DocComment> =
        arr.mapNotNull { el ->
            val obj = el.jsonObject
            // An element without an id is skipped. A non-object element throws in jsonObject,
            // reaching the caller's catch and setting error.
            val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Missing fields default: authorId, body and createdAt to "", isResolved to false,
            // repliesCount to 0, while anchors and parentId stay null. replies_count is parsed
            // from its text, so both 3 and "3" give 3L, and "x" gives 0.
            DocComment(
                id = id,
                parentId = obj["parent_comment_id"]?.jsonPrimitive?.contentOrNull,
                authorId = obj["author_id"]?.jsonPrimitive?.contentOrNull ?: "",
                body = obj["body"]?.jsonPrimitive?.contentOrNull ?: "",
                anchorStart = obj["anchor_offset_start"]?.jsonPrimitive?.intOrNull,
                anchorEnd = obj["anchor_offset_end"]?.jsonPrimitive?.intOrNull,
                anchorQuote = obj["anchor_quote"]?.jsonPrimitive?.contentOrNull,
                isResolved = obj["is_resolved"]?.jsonPrimitive?.booleanOrNull ?: false,
                createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                repliesCount = obj["replies_count"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L,
            )
        }
}
