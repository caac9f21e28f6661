/*
 * Backs a screen that creates or edits one chat role. On construction it loads the permission
 * catalog and, when a role id is given, that role's fields and permission keys, and publishes
 * everything through state flows the UI observes. Setters change the draft. save creates or
 * updates the role, then writes the selected permission keys to the resulting id, and reports null
 * or a readable error through its callback.
 */
package ru.calneria.app.ui.chats.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.CatalogEntry
import ru.calneria.app.data.api.RoleDetailsResp

class RoleEditorViewModel(
    private val chatId: String,
    private val roleId: String?,
) : ViewModel() {

    val isCreate = roleId == null

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _existing = MutableStateFlow<RoleDetailsResp?>(null)
    val existing: StateFlow<RoleDetailsResp?> = _existing.asStateFlow()

    private val _catalog = MutableStateFlow<List<CatalogEntry>>(emptyList())
    val catalog: StateFlow<List<CatalogEntry>> = _catalog.asStateFlow()

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    /**
     * Starts at the first preset; editing an existing role overwrites it once the role loads.
     */
    private val _color = MutableStateFlow(ROLE_COLOR_PRESETS.first())
    val color: StateFlow<String> = _color.asStateFlow()

    private val _emoji = MutableStateFlow<String>("")
    val emoji: StateFlow<String> = _emoji.asStateFlow()

    private val _selectedKeys = MutableStateFlow<Set<String>>(emptySet())
    val selectedKeys: StateFlow<Set<String>> = _selectedKeys.asStateFlow()

    /**
     * take counts UTF-16 chars, so name and title stop at 64 and an emoji at 8 units, which a
     * multi-unit emoji uses up faster.
     */
    fun setName(v: String) { _name.value = v.take(64) }
    fun setTitle(v: String) { _title.value = v.take(64) }
    fun setColor(hex: String) { _color.value = hex }
    fun setEmoji(v: String) { _emoji.value = v.take(8) }
    fun togglePermission(key: String, enabled: Boolean) {
        // Set arithmetic makes repeated toggles harmless: adding a present key or removing an
        // absent one leaves the set unchanged.
        _selectedKeys.value = if (enabled) _selectedKeys.value + key else _selectedKeys.value - key
    }

    /**
     * False until the role has loaded, and stays false if the load failed; an existing role that
     * has not loaded is not saved.
     */
    val isBuiltin: Boolean get() = _existing.value?.role?.isBuiltin == true

    init {
        viewModelScope.launch {
            _loading.value = true
            try {
                val cat = withContext(Dispatchers.IO) { ApiEndpoints.permissionsCatalogList() }
                _catalog.value = cat
                if (roleId == null) {
                    // new role: preselect the permissions enabled by default for the base role
                    _selectedKeys.value = cat.filter { it.defaultForBase }.map { it.actionKey }.toSet()
                } else {
                    val resp = withContext(Dispatchers.IO) { ApiEndpoints.chatRoleGet(roleId) }
                    _existing.value = resp
                    _name.value = resp.role.name
                    // Null title and emoji become empty strings; save turns blank values back into
                    // null with takeIf.
                    _title.value = resp.role.title ?: ""
                    _color.value = resp.role.color
                    _emoji.value = resp.role.badgeEmoji ?: ""
                    _selectedKeys.value = resp.permissionKeys.toSet()
                }
            } catch (e: Exception) {
                // Falls back to the LOAD_FAILED code when the exception has no message; because
                // the catch swallows it, loading is still cleared below.
                _error.value = humanizeAdminError(e.message ?: "LOAD_FAILED")
            }
            _loading.value = false
        }
    }

    fun save(onDone: (String?) -> Unit) {
        // existing stays null while the load runs or after it failed, so an existing role is never
        // saved from an empty draft.
        if (roleId != null && _existing.value == null) {
            onDone(humanizeAdminError("LOAD_FAILED"))
            return
        }
        val n = _name.value.trim()
        // Built-in roles may have an empty name because their name, color, emoji and title are
        // never sent (see the update skip below).
        if (n.isEmpty() && !isBuiltin) {
            onDone("Имя роли не может быть пустым")
            return
        }
        // Set before launching so the UI shows progress at once.
        _saving.value = true
        viewModelScope.launch {
            try {
                val targetId = if (roleId == null) {
                    val created = withContext(Dispatchers.IO) {
                        ApiEndpoints.chatRoleCreate(chatId, n, _color.value,
                            _emoji.value.takeIf { it.isNotBlank() },
                            _title.value.takeIf { it.isNotBlank() }
                        )
                    }
                    created.roleId
                } else {
                    // For built-in roles only the permission set is written.
                    if (!isBuiltin) {
                        withContext(Dispatchers.IO) {
                            ApiEndpoints.chatRoleUpdate(roleId, n, _color.value,
                                _emoji.value.takeIf { it.isNotBlank() },
                                _title.value.takeIf { it.isNotBlank() }
                            )
                        }
                    }
                    roleId
                }
                // Runs after create so targetId exists; if it throws, the created or updated role
                // fields stay as they are and only the error is reported.
                withContext(Dispatchers.IO) {
                    ApiEndpoints.chatRoleSetPermissions(targetId, _selectedKeys.value.toList())
                }
                onDone(null)
            } catch (e: Exception) {
                onDone(humanizeAdminError(e.message ?: "SAVE_FAILED"))
            }
            // Cleared after either outcome, just after onDone has run.
            _saving.value = false
        }
    }
}
