package ru.calneria.app.ui.chats.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.AdminChatEvent
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatRoleInfo

class RolesListViewModel(private val chatId: String) : ViewModel() {

    private val _roles = MutableStateFlow<List<ChatRoleInfo>>(emptyList())
    val roles: StateFlow<List<ChatRoleInfo>> = _roles.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        refresh()

        // Role create/update/delete events for this chat re-fetch the
        // list so changed rows show up without a manual refresh.
        viewModelScope.launch {
            ChatAdminEventBus.events
                .filter {
                    it.chatId == chatId && (it is AdminChatEvent.RoleCreated ||
                        it is AdminChatEvent.RoleUpdated || it is AdminChatEvent.RoleDeleted)
                }
                .collect { refresh() }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            try {
                val list = withContext(Dispatchers.IO) {
                    ApiEndpoints.chatRolesList(chatId)
                }
                // Custom roles first, then built-ins; each group ordered
                // by sort order, then by name.
                _roles.value = list.sortedWith(compareBy({ it.isBuiltin }, { it.sortOrder }, { it.name }))
                // A previous error stays visible until a fetch succeeds.
                _error.value = null
            } catch (e: Exception) {
                _error.value = humanizeAdminError(e.message ?: "ROLE_LIST_FAILED")
            }
            // Runs after both success and failure, so the spinner always stops.
            _loading.value = false
        }
    }

    fun deleteRole(roleId: String, onResult: (error: String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.chatRoleDelete(chatId, roleId)
                }
                // refresh() only launches the reload, so onResult runs before the new list
                // arrives.
                refresh()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeAdminError(e.message ?: "DELETE_FAILED"))
            }
        }
    }

    /**
     * Moves a custom role by [delta] positions among the custom roles.
     * The new sort order is the target neighbour's sort order plus one
     * (moving down) or minus one, not below zero (moving up). Built-in
     * roles are not part of the reorderable list.
     */
    fun moveRole(roleId: String, delta: Int, onResult: (error: String?) -> Unit) {
        val customRoles = _roles.value.filter { !it.isBuiltin }
        val currentIdx = customRoles.indexOfFirst { it.roleId == roleId }
        // An unknown or built-in roleId does nothing, and onResult is not called.
        if (currentIdx < 0) return
        // Clamps to the ends of the custom list; e.g. index 2 with delta -5 targets index 0. A
        // missing role already returned above, so an empty list never reaches here.
        val targetIdx = (currentIdx + delta).coerceIn(0, customRoles.size - 1)
        // A zero delta or a move past an end sends no request, and onResult is not called.
        if (targetIdx == currentIdx) return
        val neighbour = customRoles[targetIdx]
        // Neighbour sortOrder 3 gives 4 when moving down; moving up past a neighbour at 0 gives 0,
        // not -1.
        val newOrder = if (delta > 0) neighbour.sortOrder + 1 else (neighbour.sortOrder - 1).coerceAtLeast(0)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.chatRoleUpdate(roleId, sortOrder = newOrder)
                }
                refresh()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeAdminError(e.message ?: "REORDER_FAILED"))
            }
        }
    }
}
