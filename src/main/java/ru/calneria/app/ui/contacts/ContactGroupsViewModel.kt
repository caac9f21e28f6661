/*
 * Holds the contact-group screen state as read-only StateFlows, each backed by a private mutable
 * flow and filled by coroutines in viewModelScope that call ApiEndpoints. Creating, updating and
 * deleting a group set busy while they run, then reload the group list. Adding or removing a
 * member also reloads the filtered contacts when that group is selected, and reloads the groups of
 * the edited contact. Failures are written to error, which stays set until clearError is called.
 */
package ru.calneria.app.ui.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ContactGroupItem
import ru.calneria.app.data.api.FriendItem

/**
 * Группы контактов: список групп, фильтр контактов по группе и состав групп.
 */
class ContactGroupsViewModel : ViewModel() {
    private val _groups = MutableStateFlow<List<ContactGroupItem>>(emptyList())
    val groups: StateFlow<List<ContactGroupItem>> = _groups.asStateFlow()

    private val _friends = MutableStateFlow<List<FriendItem>>(emptyList())
    val friends: StateFlow<List<FriendItem>> = _friends.asStateFlow()

    /**
     * The latest filtered contacts load, kept so that a new selection can cancel it. Without this,
     * a slower older response could overwrite friends with another group's contacts.
     */
    private var friendsJob: Job? = null

    /**
     * Null means no group filter, and it is passed as-is to contactsListFiltered.
     */
    private val _selectedGroupId = MutableStateFlow<String?>(null)
    val selectedGroupId: StateFlow<String?> = _selectedGroupId.asStateFlow()

    /**
     * Группы, в которые входит контакт, открытый в редакторе.
     */
    private val _memberGroups = MutableStateFlow<List<ContactGroupItem>>(emptyList())
    val memberGroups: StateFlow<List<ContactGroupItem>> = _memberGroups.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun clearError() {
        _error.value = null
    }

    /**
     * Launches its own coroutine, so callers such as createGroup do not wait for it. Their onDone
     * runs before the refreshed list arrives. A failure stores the raw exception message, which
     * may be null.
     */
    fun loadGroups() {
        viewModelScope.launch {
            try {
                _groups.value = ApiEndpoints.contactGroupsList()
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Запоминает выбранную группу [groupId] и загружает контакты с фильтром по ней.
     */
    fun loadFriendsFiltered(groupId: String?) {
        // Stored before the request starts, so the membership and delete calls can compare against
        // the new selection right away.
        _selectedGroupId.value = groupId
        friendsJob?.cancel()
        friendsJob = viewModelScope.launch {
            try {
                _friends.value = ApiEndpoints.contactsListFiltered(groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * Same as loadFriendsFiltered, which also records the selection.
     */
    fun selectGroup(groupId: String?) {
        loadFriendsFiltered(groupId)
    }

    fun createGroup(name: String, color: String?, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // busy goes back to false after either success or a caught failure. addMember and
            // removeMember do not touch it.
            _busy.value = true
            try {
                ApiEndpoints.contactGroupsCreate(name, color)
                loadGroups()
                onDone()
            } catch (e: Exception) {
                // Known server codes become readable phrases, for example "NOT_FOUND" becomes
                // "Группа не найдена". Any other message passes through unchanged, and null
                // becomes "Ошибка".
                _error.value = mapServerError(e.message)
            }
            _busy.value = false
        }
    }

    fun updateGroup(
        groupId: String,
        name: String? = null,
        color: String? = null,
        sortOrder: Int? = null,
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                ApiEndpoints.contactGroupsUpdate(groupId, name, color, sortOrder)
                loadGroups()
                onDone()
            } catch (e: Exception) {
                _error.value = mapServerError(e.message)
            }
            _busy.value = false
        }
    }

    fun deleteGroup(groupId: String) {
        viewModelScope.launch {
            _busy.value = true
            try {
                ApiEndpoints.contactGroupsDelete(groupId)
                // Deleting the selected group resets the filter to null, so contacts reload
                // unfiltered instead of listing a group that no longer exists.
                if (_selectedGroupId.value == groupId) {
                    selectGroup(null)
                }
                loadGroups()
            } catch (e: Exception) {
                _error.value = mapServerError(e.message)
            }
            _busy.value = false
        }
    }

    fun addMember(groupId: String, contactUserId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                ApiEndpoints.contactGroupsAddMember(groupId, contactUserId)
                loadGroups()
                // Only the visible list depends on this group. For another selected group, its
                // contacts are left as they are.
                if (_selectedGroupId.value == groupId) {
                    loadFriendsFiltered(groupId)
                }
                // Перечитываем список групп, к которым теперь относится контакт.
                loadMemberGroups(contactUserId)
                onDone()
            } catch (e: Exception) {
                _error.value = mapServerError(e.message)
            }
        }
    }

    fun removeMember(groupId: String, contactUserId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                ApiEndpoints.contactGroupsRemoveMember(groupId, contactUserId)
                loadGroups()
                if (_selectedGroupId.value == groupId) {
                    loadFriendsFiltered(groupId)
                }
                loadMemberGroups(contactUserId)
                onDone()
            } catch (e: Exception) {
                _error.value = mapServerError(e.message)
            }
        }
    }

    /**
     * Загружает группы, в которые входит контакт [contactUserId].
     */
    fun loadMemberGroups(contactUserId: String) {
        viewModelScope.launch {
            try {
                // Replaces the whole list. Only one contact's groups are held at a time, so when
                // loads for different contacts overlap, the one that finishes last wins.
                _memberGroups.value = ApiEndpoints.contactGroupsGetMemberGroups(contactUserId)
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /** Перевод кодов серверных ошибок групп на читаемые русские фразы. */
    private fun mapServerError(raw: String?): String = when (raw) {
        "INVALID_NAME" -> "Имя группы должно быть от 1 до 40 символов"
        "NOT_FOUND" -> "Группа не найдена"
        "NOT_CONTACT" -> "Этого пользователя нет в ваших контактах"
        "DUPLICATE_NAME" -> "Группа с таким названием уже есть"
        else -> raw ?: "Ошибка"
    }
}
