/*
 * Holds the settings screen's state as read-only StateFlows. The dark mode and notification flags
 * are read from private SharedPreferences when the model is built, and each change is written
 * back. Display name and email start empty and are filled once from the profile API on creation.
 * The server URL is copied from ApiClient and changes only when refreshServerUrl is called.
 * updateDisplayName raises isSaving for the length of the request and shows the new name only
 * after the server answers ok; any exception leaves the earlier values in place.
 */
package ru.calneria.app.ui.settings

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.api.ApiEndpoints

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val PREFS = "calneria_app_settings"
        private const val KEY_DARK_MODE = "dark_mode"
        private const val KEY_NOTIFICATIONS = "notifications"
    }

    /**
     * This is a getter, so every access calls getSharedPreferences again instead of keeping one
     * instance.
     */
    private val prefs: SharedPreferences get() = getApplication<Application>()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Both stored flags default to true when nothing has been saved yet.
     */
    private val _darkMode = MutableStateFlow(prefs.getBoolean(KEY_DARK_MODE, true))
    val darkMode: StateFlow<Boolean> = _darkMode.asStateFlow()

    private val _notifications = MutableStateFlow(prefs.getBoolean(KEY_NOTIFICATIONS, true))
    val notifications: StateFlow<Boolean> = _notifications.asStateFlow()

    private val _displayName = MutableStateFlow("")
    val displayName: StateFlow<String> = _displayName.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _serverUrl = MutableStateFlow(ApiClient.getServerUrl())
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    init {
        loadProfile()
    }

    private fun loadProfile() {
        viewModelScope.launch {
            try {
                val profile = ApiEndpoints.getProfile()
                _displayName.value = profile.displayName
                _email.value = profile.email
            } catch (e: Exception) {
                // profile fields stay empty when loading fails
            }
        }
    }

    fun updateDisplayName(name: String) {
        viewModelScope.launch {
            _isSaving.value = true
            try {
                val resp = ApiEndpoints.updateProfile(mapOf("display_name" to name))
                if (resp.ok) _displayName.value = name
            } catch (e: Exception) {
                // a failed update leaves the current name unchanged
            } finally {
                // This runs in finally, so the saving flag clears even when the request throws.
                _isSaving.value = false
            }
        }
    }

    fun refreshServerUrl() {
        _serverUrl.value = ApiClient.getServerUrl()
    }

    fun setDarkMode(enabled: Boolean) {
        _darkMode.value = enabled
        // commit writes on the calling thread. The flow is set first, so observers see the new
        // value before the write finishes.
        prefs.edit().putBoolean(KEY_DARK_MODE, enabled).commit()
    }

    fun setNotifications(enabled: Boolean) {
        _notifications.value = enabled
        prefs.edit().putBoolean(KEY_NOTIFICATIONS, enabled).commit()
    }
}
