/*
 * Loads a document's or an organisation's activity log page by page into state flows the UI
 * observes. loadDoc, loadOrg and setFilter each store the query, call reset, then loadMore.
 * loadMore fetches one page through TransportManager.api, maps each JSON event to DocLogEvent and
 * appends it. The generation counter lets reset discard answers to an older query.
 */
package ru.calneria.app.ui.docs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

class DocLogViewModel : ViewModel() {

    private val _events = MutableStateFlow<List<DocLogEvent>>(emptyList())
    val events: StateFlow<List<DocLogEvent>> = _events.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    /**
     * At most one of these is set: loadDoc and loadOrg clear the other, and with neither set
     * loadMore only clears loading.
     */
    private var docId: String? = null
    private var orgId: String? = null

    /**
     * Blank input is stored as null. Org queries send all four filters to the server. Document
     * queries apply only action and actor on the client and ignore from and to.
     */
    private var filterAction: String? = null
    private var filterActorId: String? = null
    private var filterFrom: String? = null
    private var filterTo: String? = null
    /**
     * Paging cursor: the createdAt of the last unfiltered event of the previous page, or null for
     * the first page.
     */
    private var lastBefore: String? = null
    /**
     * Each loadMore captures this value, and a changed value marks its result as stale.
     */
    private var loadGeneration = 0

    fun loadDoc(docId: String) {
        this.docId = docId
        this.orgId = null
        reset()
        loadMore()
    }

    fun loadOrg(orgId: String) {
        this.orgId = orgId
        this.docId = null
        reset()
        loadMore()
    }

    fun setFilter(
        action: String?,
        actorId: String?,
        from: String?,
        to: String?,
    ) {
        filterAction = action?.ifBlank { null }
        filterActorId = actorId?.ifBlank { null }
        filterFrom = from?.ifBlank { null }
        filterTo = to?.ifBlank { null }
        reset()
        loadMore()
    }

    private fun reset() {
        _events.value = emptyList()
        _done.value = false
        _error.value = null
        lastBefore = null
        // A page still in flight for the previous query is discarded when it arrives.
        loadGeneration++
        _loading.value = false
    }

    fun loadMore() {
        // Blocks overlapping requests and requests past the end.
        if (_loading.value || _done.value) return
        _loading.value = true
        val gen = loadGeneration

        viewModelScope.launch {
            try {
                val api = TransportManager.api
                val res = if (docId != null) {
                    api.docsLogList(docId!!, limit = 100, before = lastBefore)
                } else if (orgId != null) {
                    api.docsLogOrgSummary(
                        orgId!!,
                        from = filterFrom,
                        to = filterTo,
                        actorId = filterActorId,
                        action = filterAction,
                        limit = 200,
                        before = lastBefore,
                    )
                } else {
                    _loading.value = false
                    return@launch
                }

                // The query changed while this request ran, so the page is dropped and loading and
                // error are left to the newer query.
                if (gen != loadGeneration) return@launch
                val arr = res["events"]?.jsonArray ?: JsonArray(emptyList())
                val page = arr.map { it.jsonObject.toDocLogEvent() }

                // The document log is filtered by action and actor on the client
                val filtered = if (docId != null) {
                    page.filterNot {
                        (filterAction != null && it.action != filterAction) ||
                                (filterActorId != null && !it.actorName.contains(filterActorId!!, ignoreCase = true))
                    }
                } else page

                // The cursor and done flag use the raw page, so client filtering cannot stop
                // paging early. For example, a document page of 100 events with 30 matches still
                // continues, while a page of 57 sets done.
                if (page.isNotEmpty()) lastBefore = page.last().createdAt
                val pageSize = if (docId != null) 100 else 200
                _done.value = page.size < pageSize

                _events.value = _events.value + filtered
            } catch (t: Throwable) {
                // Failures of an outdated request are not shown.
                if (gen == loadGeneration) _error.value = t.message ?: "error"
            } finally {
                if (gen == loadGeneration) _loading.value = false
            }
        }
    }

    /**
     * Missing string fields become empty strings, doc fields stay null, and a missing actor name
     * becomes a fixed placeholder.
     */
    private fun JsonObject.toDocLogEvent(): DocLogEvent = DocLogEvent(
        id = this["id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        docId = this["doc_id"]?.jsonPrimitive?.contentOrNull,
        docTitle = this["doc_title"]?.jsonPrimitive?.contentOrNull,
        actorId = this["actor_id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        actorName = this["actor_name"]?.jsonPrimitive?.contentOrNull ?: "Удалённый пользователь",
        action = this["action"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        payload = this["payload"],
        createdAt = this["created_at"]?.jsonPrimitive?.contentOrNull.orEmpty(),
    )
}
