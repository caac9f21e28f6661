/*
 * Drives the documents screen: it loads document lists per tab, opens one full document, saves its
 * body, and handles trash, ACL and share-link actions through calls on TransportManager.api. Each
 * public action launches a coroutine in viewModelScope and writes results into a MutableStateFlow,
 * which the UI reads through the read-only StateFlow beside it. Actions on the open document first
 * read _currentDoc and do nothing when no document is open. orgId scopes the list, create and
 * trash requests. setOrg or switchTab changes that scope and reloads the list.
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * ViewModel экрана документов.
 */
class DocsViewModel : ViewModel() {

    /**
     * The active organization, or null when there is none. While it is null the Org tab cannot be
     * selected, no permission check runs for the trash, and trashPurgeAll does nothing.
     */
    private var orgId: String? = null

    /**
     * Rises by one on every load() call. Each coroutine compares its own captured value with this
     * one to tell whether it is still the latest load.
     */
    private var loadGen = 0

    /**
     * The selected tab starts as Mine. load() reads it inside its coroutine, so the request uses
     * the tab current when the coroutine runs.
     */
    private val _tab = MutableStateFlow(DocsTab.Mine)
    val tab: StateFlow<DocsTab> = _tab.asStateFlow()

    private val _items = MutableStateFlow<List<DocItem>>(emptyList())
    val items: StateFlow<List<DocItem>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Marked internal so code outside this class in the same module can write it. It holds the
     * exception message from a failed load, create, open or trash listing, and that message may
     * itself be null.
     */
    internal val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Null means no document is open. openDoc sets it, closeDoc clears it, and the document
     * actions return early while it is null.
     */
    internal val _currentDoc = MutableStateFlow<DocFull?>(null)
    val currentDoc: StateFlow<DocFull?> = _currentDoc.asStateFlow()

    /** Состояние сохранения тела ("", «Сохранение…», «Сохранено», ошибка). */
    private val _saveStatus = MutableStateFlow("")
    /**
     * openDoc resets it to an empty string, so a status from the previous document is not shown.
     */
    val saveStatus: StateFlow<String> = _saveStatus.asStateFlow()

    private val _trashItems = MutableStateFlow<List<TrashItem>>(emptyList())
    val trashItems: StateFlow<List<TrashItem>> = _trashItems.asStateFlow()

    /**
     * Stays false unless loadTrash has an orgId and the permission check answers true.
     */
    private val _canManageTrash = MutableStateFlow(false)
    val canManageTrash: StateFlow<Boolean> = _canManageTrash.asStateFlow()

    /**
     * Internal, like _shareLinks, so code outside this class in the same module can fill it for
     * the open document.
     */
    internal val _acl = MutableStateFlow<List<AclRow>>(emptyList())
    val acl: StateFlow<List<AclRow>> = _acl.asStateFlow()

    internal val _shareLinks = MutableStateFlow<List<ShareLinkRow>>(emptyList())
    val shareLinks: StateFlow<List<ShareLinkRow>> = _shareLinks.asStateFlow()

    /**
     * Reloads the list with the new scope but does not change the tab. If the Org tab is selected
     * and id is null, the Org branch in load() yields an empty object, so the list becomes empty.
     */
    fun setOrg(id: String?) {
        orgId = id
        load()
    }

    /**
     * Переключить вкладку. Вкладку Org можно открыть только если [orgId] не null.
     * Если orgId == null, значит нет активной организации: вкладка Org не активируется.
     */
    fun switchTab(tab: DocsTab) {
        if (tab == DocsTab.Org && orgId == null) return
        _tab.value = tab
        load()
    }

    fun load() {
        // Each call starts its own coroutine and earlier ones are not cancelled, but only the
        // result of the latest call is written to _items.
        val gen = ++loadGen
        // Loading is shown and any earlier error is cleared before the request is made.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val m = when (_tab.value) {
                    DocsTab.Mine -> TransportManager.api.docsListMine(orgId)
                    DocsTab.Shared -> TransportManager.api.docsListSharedWithMe(orgId)
                    // Без организации запрос не выполняется, список остаётся пустым.
                    DocsTab.Org -> orgId?.let { TransportManager.api.docsListOrg(it) } ?: JsonObject(emptyMap())
                }
                // Drops a stale response. If load #1 returns after load #2 has started, gen is 1
                // and loadGen is 2, so _items keeps the result of the newer call.
                if (gen != loadGen) return@launch
                // A response with no "docs" key, including the empty object from the Org branch,
                // produces an empty list.
                val arr = m["docs"]?.jsonArray ?: JsonArray(emptyList())
                _items.value = arr.mapNotNull { element ->
                    val o = element.jsonObject
                    // Entries without an id are skipped. Every other missing field gets a default
                    // value.
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    DocItem(
                        id = id,
                        title = o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                        updatedAt = o["updated_at"]?.jsonPrimitive?.contentOrNull ?: "",
                        charCount = o["char_count"]?.jsonPrimitive?.intOrNull ?: 0,
                        ownerId = o["owner_id"]?.jsonPrimitive?.contentOrNull ?: "",
                        myPerm = o["my_perm"]?.jsonPrimitive?.contentOrNull ?: "read"
                    )
                }
            } catch (e: Exception) {
                // On failure the previous _items stay in place, and only the error message is
                // shown.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * [onCreated] получает id нового документа.
     */
    fun createNew(onCreated: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The new document gets a fixed placeholder title and an empty body, and it
                // belongs to the current orgId, which may be null.
                val m = TransportManager.api.docsCreate(orgId, "Без названия", "")
                // The callback runs only if the response carries an id. The list is reloaded in
                // either case.
                m["id"]?.jsonPrimitive?.contentOrNull?.let(onCreated)
                load()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun openDoc(id: String) {
        _saveStatus.value = ""
        viewModelScope.launch {
            try {
                val r = TransportManager.api.docsGet(id)
                // A response without "doc" leaves the current document and _error unchanged.
                val d = r["doc"]?.jsonObject ?: return@launch
                _currentDoc.value = DocFull(
                    id = d["id"]?.jsonPrimitive?.contentOrNull ?: id,
                    orgId = d["org_id"]?.jsonPrimitive?.contentOrNull,
                    ownerId = d["owner_id"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    title = d["title"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    body = d["body"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    charCount = d["char_count"]?.jsonPrimitive?.intOrNull ?: 0,
                    updatedAt = d["updated_at"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    publicInOrg = d["public_in_org"]?.jsonPrimitive?.booleanOrNull ?: false,
                    myPerm = d["my_perm"]?.jsonPrimitive?.contentOrNull ?: "read"
                )
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    fun closeDoc() {
        _currentDoc.value = null
    }

    fun saveBody(newBody: String) {
        // The document is captured before the coroutine starts. Its updatedAt is sent as the
        // version this edit is based on.
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            _saveStatus.value = "Сохранение..."
            try {
                val r = TransportManager.api.docsUpdateBody(doc.id, newBody, doc.updatedAt)
                val ok = r["ok"]?.jsonPrimitive?.booleanOrNull ?: false
                val conflict = r["conflict"]?.jsonPrimitive?.booleanOrNull ?: false
                val skipped = r["skipped"]?.jsonPrimitive?.booleanOrNull ?: false
                // A conflict means the server refused the save. The document is re-read, and the
                // unsaved text is not stored in _currentDoc.
                if (!ok && conflict) {
                    // При конфликте версий документ перечитывается с сервера
                    // openDoc re-reads the document so that body and updatedAt come from the
                    // server before the next save.
                    openDoc(doc.id)
                    _saveStatus.value = "Конфликт — открыта история"
                    return@launch
                }
                // The server reported success but wrote nothing, so the local copy stays as it is.
                if (ok && skipped) {
                    _saveStatus.value = "Без изменений"
                    return@launch
                }
                if (ok) {
                    val updatedAt = r["updated_at"]?.jsonPrimitive?.contentOrNull ?: doc.updatedAt
                    // Writes only if the same document is still open, so a document opened in the
                    // meantime is not replaced. charCount is the String length in UTF-16 units;
                    // for example, "Привет" gives 6.
                    if (_currentDoc.value?.id == doc.id) {
                        _currentDoc.value = doc.copy(
                            body = newBody,
                            charCount = newBody.length,
                            updatedAt = updatedAt
                        )
                    }
                    _saveStatus.value = "Сохранено"
                } else {
                    val err = r["error"]?.jsonPrimitive?.contentOrNull ?: "Ошибка"
                    // The server error code is matched by prefix, so a code such as DOC_TOO_LARGE
                    // followed by any suffix maps to one message.
                    _saveStatus.value = if (err.startsWith("DOC_TOO_LARGE")) {
                        "Слишком большой документ"
                    } else {
                        "Ошибка: $err"
                    }
                }
            } catch (e: Exception) {
                // Transport failures go to saveStatus, not to _error.
                _saveStatus.value = "Ошибка: ${e.message}"
            }
        }
    }

    fun saveTitle(newTitle: String) {
        val doc = _currentDoc.value ?: return
        // A title that is blank after trimming, such as "   ", is ignored, and no request is sent.
        if (newTitle.trim().isEmpty()) return
        viewModelScope.launch {
            runSaveTitle(doc, newTitle)
        }
    }

    fun deleteCurrent(onDeleted: () -> Unit) {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runDeleteCurrent(doc, onDeleted)
        }
    }

    fun setPublicInOrg(enable: Boolean) {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runSetPublicInOrg(doc, enable)
        }
    }

    // === Trash ===

    fun loadTrash(scope: String) {
        viewModelScope.launch {
            try {
                // scope is passed to the server unchanged, and orgId may be null here.
                val r = TransportManager.api.docsTrashList(orgId, scope)
                val arr = r["items"]?.jsonArray ?: JsonArray(emptyList())
                _trashItems.value = arr.mapNotNull { element ->
                    val o = element.jsonObject
                    // Items without an id are dropped. days_left defaults to 0 when it is missing
                    // or not an integer.
                    val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    TrashItem(
                        id,
                        o["title"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["owner_id"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["deleted_at"]?.jsonPrimitive?.contentOrNull ?: "",
                        o["days_left"]?.jsonPrimitive?.intOrNull ?: 0
                    )
                }
                // Without an organization, trash management is switched off and no permission
                // request is made.
                if (orgId == null) {
                    _canManageTrash.value = false
                    return@launch
                }
                // Ошибка проверки права не считается ошибкой загрузки корзины
                try {
                    // Checks the "documents.manage_trash" permission in the current organization.
                    val p = TransportManager.api.permissionsHas(orgId!!, "documents.manage_trash", null, null)
                    _canManageTrash.value = p["has"]?.jsonPrimitive?.booleanOrNull ?: false
                } catch (e: Exception) {
                    // A failed check only turns management off. The trash list already loaded
                    // stays in place.
                    _canManageTrash.value = false
                }
            } catch (e: Exception) {
                // Reached only when the trash listing itself fails. _canManageTrash keeps its
                // previous value.
                _error.value = e.message
            }
        }
    }

    fun trashRestore(id: String, scope: String) {
        viewModelScope.launch {
            runTrashRestore(id, scope)
        }
    }

    fun trashPurge(id: String, scope: String) {
        viewModelScope.launch {
            runTrashPurge(id, scope)
        }
    }

    fun trashPurgeAll(scope: String) {
        // Purging everything requires an organization, and without one nothing is sent.
        val o = orgId ?: return
        viewModelScope.launch {
            runTrashPurgeAll(o, scope)
        }
    }

    // === ACL & share links ===

    fun loadAcl() {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runLoadAcl(doc)
        }
    }

    fun aclAdd(granteeKind: String, granteeId: String?, permission: String) {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runAclAdd(doc, granteeKind, granteeId, permission)
        }
    }

    /**
     * Works on the row id alone, so no open document is needed. The same holds for aclUpdate and
     * shareRevoke.
     */
    fun aclRemove(id: String) {
        viewModelScope.launch {
            runAclRemove(id)
        }
    }

    fun aclUpdate(id: String, permission: String) {
        viewModelScope.launch {
            runAclUpdate(id, permission)
        }
    }

    fun loadShareLinks() {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runLoadShareLinks(doc)
        }
    }

    /**
     * Needs an open document, and without one onCreated is never called.
     */
    fun shareCreate(linkKind: String, permission: String, expiresAt: String?, onCreated: (String) -> Unit) {
        val doc = _currentDoc.value ?: return
        viewModelScope.launch {
            runShareCreate(doc, linkKind, permission, expiresAt, onCreated)
        }
    }

    fun shareRevoke(id: String) {
        viewModelScope.launch {
            runShareRevoke(id)
        }
    }
}
