/*
 * Holds one organisation's requests screen state in StateFlows and fills it from
 * TransportManager.api calls launched in viewModelScope. orgId must be set, normally through
 * setOrg, before the list, category and create calls, because they read it when they run. setOrg
 * loads categories and the list, and setTab reloads the list with a role filter. Mutating calls
 * hit the API and then start fresh loads of the detail, list, messages or categories rather than
 * patching state locally. Failures go to error or to an onDone callback, and a generation counter
 * lets only the newest list load publish.
 */
package ru.calneria.app.ui.business.requests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Загружает список запросов, статус-вкладку, создание нового, переходы и назначения.
 */
class RequestsViewModel : ViewModel() {

    /**
     * Each loadList that is still the newest replaces the whole list.
     */
    private val _items = MutableStateFlow<List<RequestListItem>>(emptyList())
    val items: StateFlow<List<RequestListItem>> = _items.asStateFlow()

    private val _categories = MutableStateFlow<List<RequestCategory>>(emptyList())
    val categories: StateFlow<List<RequestCategory>> = _categories.asStateFlow()

    /**
     * It is internal, so other code in the module, such as the two-argument loadDetail this class
     * delegates to, can write it.
     */
    internal val _detail = MutableStateFlow<RequestDetail?>(null)
    val detail: StateFlow<RequestDetail?> = _detail.asStateFlow()

    internal val _messages = MutableStateFlow<List<RequestChatMessage>>(emptyList())
    val messages: StateFlow<List<RequestChatMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Each loadList clears it when it starts, and failing calls set it. categoryCreate may set it
     * to null when the exception has no message.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // "all" | "mine" (заявитель) | "assigned" (к исполнению)
    private val _tab = MutableStateFlow("all")
    val tab: StateFlow<String> = _tab.asStateFlow()

    /**
     * It is read when each call runs, not captured, so changing it affects later loads only.
     */
    var orgId: String = ""

    /**
     * Each loadList increments it and keeps its own copy. If load A (gen 1) and load B (gen 2)
     * overlap and A returns last, then 1 != 2 and A throws its result away.
     */
    private var listGen = 0

    /**
     * The two loads run as separate coroutines with no order between them.
     */
    fun setOrg(id: String) {
        orgId = id
        loadCategories()
        loadList()
    }

    /**
     * The value is not checked. Any value other than "mine" or "assigned" behaves like "all".
     */
    fun setTab(t: String) {
        _tab.value = t
        loadList()
    }

    fun loadList() {
        val gen = ++listGen
        viewModelScope.launch {
            // isLoading is cleared after the try/catch by the latest load, so it also resets when the request fails.
            _isLoading.value = true; _error.value = null
            try {
                // "mine" maps to "sender" and "assigned" to "executor". Any other tab passes a
                // null role.
                val role = when (_tab.value) { "mine" -> "sender"; "assigned" -> "executor"; else -> null }
                val raw = TransportManager.api.reqV3List(orgId, role = role)
                // A stale load returns here and also skips clearing isLoading, so it cannot hide
                // the spinner of a newer load.
                if (gen != listGen) return@launch
                // A missing "items" key yields an empty list, which clears the rows.
                val arr = raw["items"]?.jsonArray ?: kotlinx.serialization.json.JsonArray(emptyList())
                _items.value = arr.mapNotNull { el ->
                    val o: JsonObject = el.jsonObject
                    // Entries without an id are dropped. Other missing fields get defaults, such
                    // as priority "normal" and submissionAttempt 1.
                    val rid = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    RequestListItem(
                        id = rid,
                        subject = o["subject"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        status = o["status"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        priority = o["priority"]?.jsonPrimitive?.contentOrNull ?: "normal",
                        senderId = o["sender_id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        senderName = o["sender_name"]?.jsonPrimitive?.contentOrNull,
                        etaAt = o["eta_at"]?.jsonPrimitive?.contentOrNull,
                        createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull,
                        submissionAttempt = (o["submission_attempt"]?.jsonPrimitive?.intOrNull ?: 1),
                    )
                }
            } catch (e: Exception) {
                // Only the newest load reports an error, so stale failures stay silent.
                if (gen == listGen) _error.value = e.message ?: "Ошибка"
            }
            // This runs after both success and failure, but only for the newest load.
            if (gen == listGen) _isLoading.value = false
        }
    }

    /**
     * There is no generation guard, so when loads overlap the last one to finish wins. Failures
     * are swallowed and the previous categories stay.
     */
    fun loadCategories() {
        viewModelScope.launch {
            try {
                val raw = TransportManager.api.reqCatList(orgId, false)
                val arr = raw["items"]?.jsonArray ?: kotlinx.serialization.json.JsonArray(emptyList())
                _categories.value = arr.mapNotNull { el ->
                    val o: JsonObject = el.jsonObject
                    val cid = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    RequestCategory(
                        id = cid,
                        parentId = o["parent_id"]?.jsonPrimitive?.contentOrNull,
                        name = o["name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        color = o["color"]?.jsonPrimitive?.contentOrNull ?: "#888888",
                        isFallback = o["is_fallback"]?.jsonPrimitive?.contentOrNull == "true" ||
                            (o["is_fallback"]?.jsonPrimitive?.intOrNull ?: 0) != 0,
                        isArchived = o["is_archived"]?.jsonPrimitive?.contentOrNull == "true" ||
                            (o["is_archived"]?.jsonPrimitive?.intOrNull ?: 0) != 0,
                        visibilityMode = o["visibility_mode"]?.jsonPrimitive?.contentOrNull ?: "all",
                        memberVisible  = o["member_visible"]?.jsonPrimitive?.contentOrNull == "true",
                    )
                }
            } catch (_: Exception) {}
        }
    }

    fun loadDetail(id: String) {
        // This delegates to the two-argument loadDetail, which receives this view model.
        viewModelScope.launch { loadDetail(id, this@RequestsViewModel) }
    }

    fun loadMessages(requestId: String) {
        viewModelScope.launch { fetchMessages(requestId) }
    }

    fun create(
        subject: String,
        message: String,
        categoryIds: List<String>,
        proposedExecutorId: String?,
        proposedDepartmentId: String?,
        onDone: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val raw = TransportManager.api.reqV3Create(
                    orgId, subject, message, categoryIds, proposedExecutorId, proposedDepartmentId
                )
                // ok is true only when the field's content is "true". A missing field counts as
                // failure, and the error passed on may be null.
                val ok = raw["ok"]?.jsonPrimitive?.contentOrNull == "true"
                // The reload is launched and not awaited, so onDone runs before the new list
                // arrives.
                if (ok) loadList()
                onDone(ok, raw["error"]?.jsonPrimitive?.contentOrNull)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    /**
     * extra is used only by reject, pause and the two assign actions. "extend_eta" and unknown
     * actions make no call but still trigger the reloads.
     */
    fun act(action: String, id: String, extra: String? = null) {
        viewModelScope.launch {
            try {
                val api = TransportManager.api
                when (action) {
                    "accept" -> api.reqV3Accept(id)
                    "reject" -> api.reqV3Reject(id, extra)
                    "work" -> api.reqV3Work(id)
                    "complete" -> api.reqV3Complete(id)
                    "close" -> api.reqV3Close(id)
                    "reopen" -> api.reqV3Reopen(id)
                    "subscribe" -> api.reqV3Subscribe(id)
                    "unsubscribe" -> api.reqV3Unsubscribe(id)
                    "pause" -> api.reqV3Pause(id, extra)
                    "resume" -> api.reqV3Resume(id)
                    "assign_executor" -> api.reqV3AssignExecutor(id, extra)
                    "assign_department" -> api.reqV3AssignDepartment(id, extra)
                    "unassign_executor" -> api.reqV3UnassignExecutor(id)
                    "extend_eta" -> { /* handled by separate dialog with params */ }
                }
                // Both reloads start only after the action call returns without throwing. Their
                // own failures do not reach this catch.
                loadDetail(id)
                loadList()
            } catch (e: Exception) { _error.value = e.message ?: "Ошибка" }
        }
    }

    /** Assign user as executor on request (UserPicker flow). */
    fun assignExecutor(id: String, userId: String) {
        // This does the same as act("assign_executor", id, userId).
        viewModelScope.launch {
            try {
                TransportManager.api.reqV3AssignExecutor(id, userId)
                loadDetail(id)
                loadList()
            } catch (e: Exception) { _error.value = e.message ?: "Ошибка" }
        }
    }

    fun sendChat(requestId: String, text: String) {
        viewModelScope.launch {
            try {
                TransportManager.api.reqChatSend(requestId, content = text)
                // The messages are reloaded only after the send succeeds.
                loadMessages(requestId)
            } catch (e: Exception) { _error.value = e.message ?: "Ошибка" }
        }
    }

    fun sendChatFile(
        requestId: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        onDone: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val content = TransportManager.api.reqChatSendFile(
                    requestId, fileName, mimeType, bytes
                )
                // onDone fires right after the reload is launched, not after it finishes. It
                // receives the content string returned by the upload.
                loadMessages(requestId)
                onDone(true, content)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    // ── Hierarchical categories + visibility + hidden executors ───────

    /** Raw JSON category tree of the current organisation; empty on failure. */
    suspend fun categoriesTree(): JsonArray {
        return try {
            // An orgId that is not numeric is sent as 0L. For example, "abc" becomes 0.
            val raw = TransportManager.api.reqCatTree(orgId.toLongOrNull() ?: 0L, false)
            // A missing "items" key and a failed call both give an empty array, so callers cannot
            // tell them apart.
            raw["items"]?.jsonArray ?: JsonArray(emptyList())
        } catch (e: Exception) { JsonArray(emptyList()) }
    }

    fun categorySetVisibility(
        categoryId: String,
        mode: String,
        roles: List<String>,
        depts: List<String>,
        onDone: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // On success the category list reloads and onDone(true, null) is called without
                // waiting for the reload.
                TransportManager.api.reqCatVisibilitySet(categoryId, mode, roles, depts)
                loadCategories()
                onDone(true, null)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    fun hideAdd(
        requestId: String, userId: String?, deptId: String?, onDone: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            try {
                // Nothing is reloaded after adding a hide entry, so callers refresh through
                // hideList themselves.
                TransportManager.api.reqHideAdd(requestId, userId, deptId)
                onDone(true, null)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }

    suspend fun hideList(requestId: String): JsonArray {
        return try {
            // As with categoriesTree, failure returns an empty array, which looks the same as
            // having no exclusions.
            val raw = TransportManager.api.reqHideList(requestId)
            raw["items"]?.jsonArray ?: JsonArray(emptyList())
        } catch (e: Exception) { JsonArray(emptyList()) }
    }

    fun hideRemove(requestId: String, exclusionId: String) {
        viewModelScope.launch {
            // Failures are ignored and nothing is reloaded.
            try { TransportManager.api.reqHideRemove(requestId, exclusionId) } catch (_: Exception) {}
        }
    }

    /** Creates a category, then reloads the category list. */
    fun categoryCreate(name: String, color: String, parentId: String?, onDone: () -> Unit) {
        // onDone is called only on success. On failure it is skipped and the error is set instead.
        viewModelScope.launch {
            try {
                TransportManager.api.reqCatCreate(orgId, name, parentId, color)
                loadCategories()
                onDone()
            } catch (e: Exception) { _error.value = e.message }
        }
    }

    fun categoryArchive(id: String) {
        viewModelScope.launch {
            // The reload happens only if the archive call succeeds. On failure the error is set
            // and the categories stay unchanged.
            try { TransportManager.api.reqCatArchive(id); loadCategories() } catch (e: Exception) { _error.value = e.message ?: "Ошибка" }
        }
    }

    fun categoryDelete(id: String) {
        viewModelScope.launch {
            // This follows the same pattern as categoryArchive: categories reload only after a
            // successful delete.
            try { TransportManager.api.reqCatDelete(id); loadCategories() } catch (e: Exception) { _error.value = e.message ?: "Ошибка" }
        }
    }
}
