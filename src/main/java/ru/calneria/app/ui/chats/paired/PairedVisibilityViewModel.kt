/*
 * Manages which roles of the main chat are selected for a paired chat's visibility, exposing
 * read-only state flows for the selection, the role list, loading and error. Loading runs on
 * creation and fetches the selection first, then the roles. Saving replaces the published
 * selection only after the server call succeeds. Network calls run on the IO dispatcher inside
 * viewModelScope, so they are cancelled when the ViewModel is cleared.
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
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo

class PairedVisibilityViewModel(
    private val pairedChatId: String,
    private val mainChatId: String
) : ViewModel() {

    private val _selectedRoleIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedRoleIds: StateFlow<Set<String>> = _selectedRoleIds.asStateFlow()

    private val _roles = MutableStateFlow<List<ChatRoleInfo>>(emptyList())
    val roles: StateFlow<List<ChatRoleInfo>> = _roles.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            try {
                // The calls run one after another, so if this one throws, the role list is not
                // fetched and the previous values stay published.
                val selected = withContext(Dispatchers.IO) {
                    ApiEndpoints.pairedGetVisibilityRoles(pairedChatId)
                }
                // Duplicate ids from the server collapse into one entry here.
                _selectedRoleIds.value = selected.toSet()
                val roleList = withContext(Dispatchers.IO) {
                    ApiEndpoints.chatRolesList(mainChatId)
                }
                _roles.value = roleList
                // A stale error is cleared only once both requests have succeeded.
                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message ?: "Не удалось загрузить настройки видимости"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * @param onResult успех: null, ошибка: локализованное описание
     */
    fun save(newSet: Set<String>, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.pairedSetVisibilityRoles(pairedChatId, newSet.toList())
                }
                // A failed save leaves the published selection as it was, so the screen can show
                // the last confirmed state.
                _selectedRoleIds.value = newSet
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeError(e.message))
            }
        }
    }
}
