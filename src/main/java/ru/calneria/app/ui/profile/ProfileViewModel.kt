/*
 * Holds the editable profile form for a screen and keeps it in step with the server through
 * ApiEndpoints. Creating the ViewModel triggers loadProfile, which replaces the whole state with
 * the fetched values and turns null text fields into empty strings. The UI then edits fields
 * through updateField and setBirthDateHideYear, and saveProfile sends a snapshot of them. Every
 * change goes through the one MutableStateFlow, exposed read-only as uiState. Each coroutine runs
 * in viewModelScope, and selectAvatar saves on its own, apart from saveProfile.
 */
package ru.calneria.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.transport.ApiException

class ProfileViewModel : ViewModel() {
    
    /**
     * Each method replaces this value with a copy instead of mutating it, so collectors of uiState
     * see every change.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()
    
    init {
        // Loading starts on creation; calling loadProfile again later reloads and discards any
        // unsaved edits.
        loadProfile()
    }
    
    fun loadProfile() {
        viewModelScope.launch {
            // Clears the previous error and saveSuccess so a reload doesn't show stale results.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, saveSuccess = false)
            
            try {
                val profile = ApiEndpoints.getProfile()
                // A fresh state is built instead of a copy, so any field not listed takes its
                // ProfileUiState default and local edits are replaced.
                _uiState.value = ProfileUiState(
                    displayName = profile.displayName,
                    email = profile.email,
                    statusText = profile.statusText,
                    firstName = profile.firstName ?: "",
                    lastName = profile.lastName ?: "",
                    patronymic = profile.patronymic ?: "",
                    about = profile.about ?: "",
                    phone = profile.phone ?: "",
                    country = profile.country ?: "",
                    birthDate = profile.birthDate ?: "",
                    birthDateHideYear = profile.birthDateHideYear,
                    gender = profile.gender ?: "",
                    avatarId = profile.avatarId ?: "",
                    isLoading = false
                )
            } catch (e: ApiException) {
                // Only AUTH_REQUIRED sets sessionExpired. Every other API code is treated as an
                // ordinary load error.
                if (e.message == "AUTH_REQUIRED") {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Сессия истекла. Войдите заново.",
                        sessionExpired = true
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = e.message ?: "Ошибка загрузки профиля"
                    )
                }
            } catch (e: Exception) {
                // Any other exception keeps the current field values and only reports the message,
                // using the generic text when the message is null.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = e.message ?: "Ошибка загрузки профиля"
                )
            }
        }
    }
    
    fun updateField(field: String, value: String) {
        // An unknown name falls into else and leaves the state unchanged; for example,
        // updateField("email", x) does nothing. The Boolean field has its own setter, and avatarId
        // changes only through selectAvatar.
        val newState = when(field) {
            "displayName" -> _uiState.value.copy(displayName = value)
            "firstName" -> _uiState.value.copy(firstName = value)
            "lastName" -> _uiState.value.copy(lastName = value)
            "patronymic" -> _uiState.value.copy(patronymic = value)
            "about" -> _uiState.value.copy(about = value)
            "phone" -> _uiState.value.copy(phone = value)
            "country" -> _uiState.value.copy(country = value)
            "birthDate" -> _uiState.value.copy(birthDate = value)
            "gender" -> _uiState.value.copy(gender = value)
            else -> _uiState.value
        }
        _uiState.value = newState
    }
    
    fun saveProfile() {
        // The snapshot is taken before launching, so edits made while the request runs are not
        // sent.
        val current = _uiState.value
        
        // The check runs synchronously: a blank or whitespace-only name such as "  " sets the
        // error without a request and without touching isSaving.
        if (current.displayName.isBlank()) {
            _uiState.value = current.copy(error = "Никнейм обязателен")
            return
        }
        
        viewModelScope.launch {
            // Copies the live value rather than current, so edits made since the snapshot stay in
            // the state.
            _uiState.value = _uiState.value.copy(isSaving = true, error = null, saveSuccess = false)
            
            try {
                // Every field is sent as typed, so an emptied field is cleared on the server.
                val intFields = mutableMapOf<String, String>().apply {
                    put("display_name", current.displayName)
                    put("first_name", current.firstName)
                    put("last_name", current.lastName)
                    put("patronymic", current.patronymic)
                    put("about", current.about)
                    put("phone", current.phone)
                    put("country", current.country)
                    put("birth_date", current.birthDate)
                    put("gender", current.gender)
                }
                
                // The hide-year flag travels in its own Boolean map next to the string map.
                val boolFields = mapOf("birth_date_hide_year" to current.birthDateHideYear)
                
                ApiEndpoints.updateProfileMixed(intFields, boolFields)
                
                // saveSuccess becomes true only when updateProfileMixed returns without throwing.
                _uiState.value = _uiState.value.copy(isSaving = false, saveSuccess = true)
            } catch (e: Exception) {
                // Unlike loadProfile, AUTH_REQUIRED gets no special case here, so sessionExpired
                // is not set.
                _uiState.value = _uiState.value.copy(
                    isSaving = false,
                    error = e.message ?: "Ошибка сохранения"
                )
            }
        }
    }
    
    fun setBirthDateHideYear(value: Boolean) {
        // This changes local state only; the value reaches the server with the next saveProfile.
        _uiState.value = _uiState.value.copy(birthDateHideYear = value)
    }
    
    fun selectAvatar(avatarId: String) {
        // Updated locally before the request. A failed request rolls the choice back and sets the
        // error.
        val previousAvatarId = _uiState.value.avatarId
        _uiState.value = _uiState.value.copy(avatarId = avatarId)
        
        viewModelScope.launch {
            try {
                ApiEndpoints.updateProfile(mapOf("avatar_id" to avatarId))
            } catch (e: Exception) {
                val state = _uiState.value
                _uiState.value = state.copy(
                    avatarId = if (state.avatarId == avatarId) previousAvatarId else state.avatarId,
                    error = e.message ?: "Ошибка сохранения"
                )
            }
        }
    }
}
