/*
 * Immutable auth screen state, replaced as a whole through copy.
 */
package ru.calneria.app.ui.auth

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isLoggedIn: Boolean = false
)
