/*
 * Keeps the paired-chat list, the chat's roles and the private paired preset role ids for one main
 * chat in state flows that a screen can observe. Construction starts a full load and subscribes to
 * PairedEventBus, so any of five paired event kinds re-fetches the paired list but not the roles
 * or the preset. Each mutating call runs its request on Dispatchers.IO inside viewModelScope, then
 * updates state and reports through its callback. Failures of those calls go only to the callback;
 * loading and error are set only by loadAll.
 */
package ru.calneria.app.ui.chats.paired

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.calneria.app.data.PairedEvent
import ru.calneria.app.data.PairedEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo
import ru.calneria.app.data.api.PairedDto

/** VM для CRUD парных чатов, списка ролей и пресета ролей приватных парных чатов. */
class PairedBundleViewModel(private val mainChatId: String) : ViewModel() {

    private val _paired = MutableStateFlow<List<PairedDto>>(emptyList())
    val paired: StateFlow<List<PairedDto>> = _paired.asStateFlow()

    private val _roles = MutableStateFlow<List<ChatRoleInfo>>(emptyList())
    val roles: StateFlow<List<ChatRoleInfo>> = _roles.asStateFlow()

    /**
     * A set, so repeated ids from the server or from setPreset collapse; for example ["a","a","b"]
     * becomes {a,b}.
     */
    private val _presetRoleIds = MutableStateFlow<Set<String>>(emptySet())
    val presetRoleIds: StateFlow<Set<String>> = _presetRoleIds.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadAll()
        // Подписчик live-уведомлений — обновляем список парных чатов.
        viewModelScope.launch {
            // All five event kinds lead to the same reload. reloadPaired swallows its own
            // failures, so a failed refresh does not end this collector, which lives until
            // viewModelScope is cancelled.
            PairedEventBus.events.collect { ev ->
                when (ev) {
                    is PairedEvent.Attached,
                    is PairedEvent.Frozen,
                    is PairedEvent.Unfrozen,
                    is PairedEvent.Deleted,
                    is PairedEvent.VisibilityChanged -> reloadPaired()
                }
            }
        }
    }

    fun loadAll() {
        viewModelScope.launch {
            // The flag covers only the paired-list request. It is cleared in finally before roles
            // and preset are fetched, so it reads false while those two calls may still be
            // running.
            _loading.value = true
            try {
                val list = withContext(Dispatchers.IO) { ApiEndpoints.pairedList(mainChatId) }
                _paired.value = list
                _error.value = null
            } catch (e: Exception) {
                // The previous list stays in paired on failure. The fallback text is used only
                // when the exception has no message.
                _error.value = e.message ?: "Не удалось загрузить парные чаты"
            } finally {
                _loading.value = false
            }
            // Runs even after a failed paired load. Each loader catches its own failure, so a
            // failing roles request still lets the preset load.
            loadRoles()
            loadPreset()
        }
    }

    /**
     * Unlike loadAll, this leaves loading and error untouched and keeps the old list when the
     * request fails.
     */
    private suspend fun reloadPaired() {
        try {
            val list = withContext(Dispatchers.IO) { ApiEndpoints.pairedList(mainChatId) }
            _paired.value = list
        } catch (_: Exception) { /* тихий refresh */ }
    }

    private suspend fun loadRoles() {
        try {
            val list = withContext(Dispatchers.IO) { ApiEndpoints.chatRolesList(mainChatId) }
            _roles.value = list
        } catch (_: Exception) {
            // On failure, roles and the preset are reset to empty rather than kept.
            _roles.value = emptyList()
        }
    }

    private suspend fun loadPreset() {
        try {
            val dto = withContext(Dispatchers.IO) { ApiEndpoints.privatePairedPresetGet(mainChatId) }
            _presetRoleIds.value = dto.defaultRoleIds.toSet()
        } catch (_: Exception) {
            _presetRoleIds.value = emptySet()
        }
    }

    /** Прикрепить новый парный чат с заданным именем. */
    fun attach(name: String, isPrivate: Boolean, onResult: (PairedDto?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val dto = withContext(Dispatchers.IO) { ApiEndpoints.pairedAttach(mainChatId, name, isPrivate) }
                // The refresh finishes before onResult runs, so the callback sees the re-fetched
                // list. A failed refresh is silent and still reports success with dto.
                reloadPaired()
                onResult(dto, null)
            } catch (e: Exception) {
                onResult(null, humanizeError(e.message))
            }
        }
    }

    /**
     * onResult gets null on success or an error text on failure. The same pattern is used by
     * unfreeze and delete.
     */
    fun freeze(pairedChatId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.pairedFreeze(pairedChatId) }
                reloadPaired()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeError(e.message))
            }
        }
    }

    fun unfreeze(pairedChatId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.pairedUnfreeze(pairedChatId) }
                reloadPaired()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeError(e.message))
            }
        }
    }

    fun delete(pairedChatId: String, password: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.pairedDelete(pairedChatId, password) }
                reloadPaired()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeError(e.message))
            }
        }
    }

    fun setPreset(roleIds: List<String>, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.privatePairedPresetSet(mainChatId, roleIds) }
                // The preset is set from the argument rather than re-fetched, and only after the
                // request succeeds, so a failure leaves the old set.
                _presetRoleIds.value = roleIds.toSet()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeError(e.message))
            }
        }
    }
}
