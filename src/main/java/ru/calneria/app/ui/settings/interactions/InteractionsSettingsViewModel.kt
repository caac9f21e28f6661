/*
 * Keeps the interaction and privacy settings for a settings screen as read-only state flows that
 * the screen observes. Creating the view model starts loadAll, which fetches five sources at once;
 * any source that fails keeps the value the flow already had. The setters change only local state,
 * and saveGeneral or saveBlogs later send the current values to the server. Blocking, unblocking
 * and mark toggles call the server first and update the local list or set only if that call
 * succeeds. Failures become user text through humanError.
 */
package ru.calneria.app.ui.settings.interactions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ContentMarkCatalogModel

class InteractionsSettingsViewModel : ViewModel() {

    /**
     * The five "who" fields hold raw server strings and start at "everyone" until a load replaces
     * them; a key missing from the response keeps the current value.
     */
    private val _dmWho = MutableStateFlow("everyone")
    val dmWho: StateFlow<String> = _dmWho.asStateFlow()

    private val _mentionWho = MutableStateFlow("everyone")
    val mentionWho: StateFlow<String> = _mentionWho.asStateFlow()

    private val _onlineWho = MutableStateFlow("everyone")
    val onlineWho: StateFlow<String> = _onlineWho.asStateFlow()

    private val _avatarWho = MutableStateFlow("everyone")
    val avatarWho: StateFlow<String> = _avatarWho.asStateFlow()

    private val _groupAddWho = MutableStateFlow("everyone")
    val groupAddWho: StateFlow<String> = _groupAddWho.asStateFlow()

    private val _hideCommentsGlobal = MutableStateFlow(false)
    val hideCommentsGlobal: StateFlow<Boolean> = _hideCommentsGlobal.asStateFlow()

    /**
     * The newest block made in this session appears first, because blockUser inserts at index 0.
     */
    private val _blockedUsers = MutableStateFlow<List<String>>(emptyList())
    val blockedUsers: StateFlow<List<String>> = _blockedUsers.asStateFlow()

    private val _marksCatalog = MutableStateFlow<List<ContentMarkCatalogModel>>(emptyList())
    val marksCatalog: StateFlow<List<ContentMarkCatalogModel>> = _marksCatalog.asStateFlow()

    /**
     * A set of mark codes, so adding a code that is already blocked leaves it unchanged.
     */
    private val _blockedMarks = MutableStateFlow<Set<String>>(emptySet())
    val blockedMarks: StateFlow<Set<String>> = _blockedMarks.asStateFlow()

    private val _disablePostAutosave = MutableStateFlow(false)
    val disablePostAutosave: StateFlow<Boolean> = _disablePostAutosave.asStateFlow()

    /**
     * Starts true so the screen shows loading before the fetch launched from init has begun.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _generalSaving = MutableStateFlow(false)
    val generalSaving: StateFlow<Boolean> = _generalSaving.asStateFlow()

    private val _blogsSaving = MutableStateFlow(false)
    val blogsSaving: StateFlow<Boolean> = _blogsSaving.asStateFlow()

    /**
     * Null means no message; each save clears it first and then sets either the success text or a
     * humanError result.
     */
    private val _generalStatus = MutableStateFlow<String?>(null)
    val generalStatus: StateFlow<String?> = _generalStatus.asStateFlow()

    private val _blogsStatus = MutableStateFlow<String?>(null)
    val blogsStatus: StateFlow<String?> = _blogsStatus.asStateFlow()

    private val _blockError = MutableStateFlow<String?>(null)
    val blockError: StateFlow<String?> = _blockError.asStateFlow()

    /**
     * The first load runs on construction, so the screen does not need to request it.
     */
    init {
        loadAll()
    }

    fun loadAll() {
        viewModelScope.launch {
            _loading.value = true
            try {
                // Each call is wrapped in runCatching, so a failure gives null for that call alone
                // and does not cancel the other four, which run concurrently.
                val iRes = async { runCatching { ApiEndpoints.userSettingsGetInteractions() }.getOrNull() }
                val bRes = async { runCatching { ApiEndpoints.userSettingsListBlocked() }.getOrNull() }
                val mCatRes = async { runCatching { ApiEndpoints.contentMarksListCatalog() }.getOrNull() }
                val mBlkRes = async { runCatching { ApiEndpoints.contentMarksListBlocked() }.getOrNull() }
                val aRes = async { runCatching { ApiEndpoints.blogUserGetDisableAutosave() }.getOrNull() }
                // All five have finished after this line, so the await calls below return at once.
                awaitAll(iRes, bRes, mCatRes, mBlkRes, aRes)

                // A null result leaves that flow as it was; for example, if only the catalog call
                // fails, the old catalog stays on screen.
                iRes.await()?.let { applyInteractionPrefs(it) }
                bRes.await()?.let { _blockedUsers.value = it }
                mCatRes.await()?.let { _marksCatalog.value = it }
                mBlkRes.await()?.let { _blockedMarks.value = it.toSet() }
                aRes.await()?.let { _disablePostAutosave.value = it }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Only keys that have a usable value overwrite state; for example, {"dm_who":"contacts"}
     * changes dmWho and leaves the other five alone.
     */
    private fun applyInteractionPrefs(r: JsonObject) {
        r["dm_who"]?.jsonPrimitive?.contentOrNull?.let { _dmWho.value = it }
        r["mention_who"]?.jsonPrimitive?.contentOrNull?.let { _mentionWho.value = it }
        r["online_who"]?.jsonPrimitive?.contentOrNull?.let { _onlineWho.value = it }
        r["avatar_who"]?.jsonPrimitive?.contentOrNull?.let { _avatarWho.value = it }
        r["group_add_who"]?.jsonPrimitive?.contentOrNull?.let { _groupAddWho.value = it }
        // booleanOrNull reads only true and false literals, so any other value leaves the flag
        // unchanged.
        r["hide_comments_global"]?.jsonPrimitive?.booleanOrNull?.let { _hideCommentsGlobal.value = it }
    }

    // Local setters; the values are sent to the server by saveGeneral/saveBlogs
    fun setDmWho(v: String) { _dmWho.value = v }
    fun setMentionWho(v: String) { _mentionWho.value = v }
    fun setOnlineWho(v: String) { _onlineWho.value = v }
    fun setAvatarWho(v: String) { _avatarWho.value = v }
    fun setGroupAddWho(v: String) { _groupAddWho.value = v }
    fun setHideCommentsGlobal(v: Boolean) { _hideCommentsGlobal.value = v }
    fun setDisablePostAutosave(v: Boolean) { _disablePostAutosave.value = v }

    /**
     * Builds one patch from the current local values of all six general fields, so every edit made
     * through the setters is sent together.
     */
    fun saveGeneral() {
        viewModelScope.launch {
            _generalSaving.value = true
            _generalStatus.value = null
            try {
                val patch = buildJsonObject {
                    put("dm_who", JsonPrimitive(_dmWho.value))
                    put("mention_who", JsonPrimitive(_mentionWho.value))
                    put("online_who", JsonPrimitive(_onlineWho.value))
                    put("avatar_who", JsonPrimitive(_avatarWho.value))
                    put("group_add_who", JsonPrimitive(_groupAddWho.value))
                    put("hide_comments_global", JsonPrimitive(_hideCommentsGlobal.value))
                }
                ApiEndpoints.userSettingsSetInteractions(patch)
                _generalStatus.value = "Сохранено"
            } catch (e: Exception) {
                // The exception message is treated as a server error code and mapped to readable
                // text.
                _generalStatus.value = humanError(e.message)
            } finally {
                // Runs on both success and failure, so the saving flag always drops back to false.
                _generalSaving.value = false
            }
        }
    }

    fun saveBlogs() {
        viewModelScope.launch {
            _blogsSaving.value = true
            _blogsStatus.value = null
            try {
                // This patch carries only hide_comments_global. The autosave flag has its own
                // endpoint, which is called after the patch; if the patch throws, that call is
                // skipped.
                val patch = buildJsonObject {
                    put("hide_comments_global", JsonPrimitive(_hideCommentsGlobal.value))
                }
                ApiEndpoints.userSettingsSetInteractions(patch)

                ApiEndpoints.blogUserSetDisableAutosave(_disablePostAutosave.value)
                _blogsStatus.value = "Сохранено"
            } catch (e: Exception) {
                _blogsStatus.value = humanError(e.message)
            } finally {
                _blogsSaving.value = false
            }
        }
    }

    /**
     * The id is trimmed, and a blank id returns with no request. onDone runs only after the server
     * call succeeds.
     */
    fun blockUser(targetUserId: String, onDone: () -> Unit = {}) {
        val id = targetUserId.trim()
        if (id.isEmpty()) return
        viewModelScope.launch {
            _blockError.value = null
            try {
                ApiEndpoints.userSettingsBlockUser(id)
                val list = _blockedUsers.value.toMutableList()
                // Blocking an id that is already listed keeps a single entry; a new id goes to the
                // front.
                if (!list.contains(id)) list.add(0, id)
                _blockedUsers.value = list
                onDone()
            } catch (e: Exception) {
                _blockError.value = humanError(e.message)
            }
        }
    }

    fun unblockUser(targetUserId: String) {
        viewModelScope.launch {
            _blockError.value = null
            try {
                // The id is not trimmed here, so it must match the stored entry exactly to be
                // removed from the local list.
                ApiEndpoints.userSettingsUnblockUser(targetUserId)
                _blockedUsers.value = _blockedUsers.value.filterNot { it == targetUserId }
            } catch (e: Exception) {
                _blockError.value = humanError(e.message)
            }
        }
    }

    /**
     * The local set changes only after the server call returns. On failure the set stays the same
     * and onError runs, and no message is stored.
     */
    fun toggleMark(code: String, wantBlocked: Boolean, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                if (wantBlocked) {
                    ApiEndpoints.contentMarksBlock(code)
                    _blockedMarks.value = _blockedMarks.value + code
                } else {
                    ApiEndpoints.contentMarksUnblock(code)
                    _blockedMarks.value = _blockedMarks.value - code
                }
            } catch (e: Exception) {
                onError()
            }
        }
    }

    /**
     * Maps known error codes to user text. Any other non-empty message is shown as it is, and a
     * null or empty message gives a generic text.
     */
    private fun humanError(code: String?): String = when (code) {
        "TARGET_USER_ID_REQUIRED" -> "Не указан пользователь."
        "CANNOT_BLOCK_SELF" -> "Себя заблокировать нельзя."
        "INTERACTION_WHO_INVALID" -> "Некорректное значение настройки."
        "AUTH_REQUIRED" -> "Требуется вход."
        "" -> "Ошибка"
        else -> code ?: "Ошибка"
    }
}
