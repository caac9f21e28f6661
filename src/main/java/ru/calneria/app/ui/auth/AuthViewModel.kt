/*
 * Drives login and registration through AuthRepository and publishes an AuthUiState in Compose
 * state, so each replacement recomposes the screen. On creation it restores a saved session when
 * the repository reports one. login and register check fields locally, then run the repository
 * call in viewModelScope, call FallbackMode.checkAndReturnToPrimary and set isLoggedIn. Any
 * failure ends loading and puts a message in error.
 */
package ru.calneria.app.ui.auth

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.transport.FallbackMode

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository(application)


    var uiState by mutableStateOf(AuthUiState())
        private set

    init {
        // If this returns false, no restore runs and isLoggedIn stays false.
        if (authRepository.isLoggedIn()) {
            viewModelScope.launch {
                try {
                    val success = authRepository.restoreSession()
                    uiState = uiState.copy(isLoggedIn = success)
                } catch (e: Exception) {
                    Log.e("AUTH", "Session restore failed", e)
                    uiState = uiState.copy(isLoggedIn = false)
                }
            }
        }
    }

    fun login(email: String, password: String) {
        // Reports the error synchronously without touching isLoading or starting a coroutine.
        if (email.isBlank() || password.isBlank()) {
            uiState = uiState.copy(error = "Заполните все поля")
            return
        }
        viewModelScope.launch {
            // Clears any stale error so it is not shown during a retry.
            uiState = uiState.copy(isLoading = true, error = null)
            try {
                authRepository.login(email, password)
                // This call shares the catch with login, so an exception from it is shown as a
                // login error and isLoggedIn stays false.
                FallbackMode.checkAndReturnToPrimary()
                uiState = uiState.copy(isLoading = false, isLoggedIn = true)
            } catch (e: Exception) {
                Log.e("AUTH", "Login failed", e)
                uiState = uiState.copy(
                    isLoading = false,
                    error = "${e.javaClass.simpleName}: ${e.message}"
                )
            }
        }
    }

    fun register(email: String, password: String, displayName: String) {
        if (email.isBlank() || password.isBlank() || displayName.isBlank()) {
            uiState = uiState.copy(error = "Заполните все поля")
            return
        }
        viewModelScope.launch {
            uiState = uiState.copy(isLoading = true, error = null)
            try {
                authRepository.register(email, password, displayName)
                FallbackMode.checkAndReturnToPrimary()
                uiState = uiState.copy(isLoading = false, isLoggedIn = true)
            } catch (e: Exception) {
                // Unlike login, this is not logged and shows only the message, falling back to
                // fixed text when it is null.
                uiState = uiState.copy(isLoading = false, error = e.message ?: "Ошибка регистрации")
            }
        }
    }

    fun clearError() { uiState = uiState.copy(error = null) }
}
