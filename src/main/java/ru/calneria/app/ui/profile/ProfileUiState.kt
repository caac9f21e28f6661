/*
 * Holds the profile screen's state: text fields default to empty strings, flags to false, and
 * status and error stay null until set.
 */
package ru.calneria.app.ui.profile

/**
 * As a data class it gets value equality and copy, so single fields can change.
 */
data class ProfileUiState(
    val displayName: String = "",
    val email: String = "",
    val statusText: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val patronymic: String = "",
    val about: String = "",
    val phone: String = "",
    val country: String = "",
    val birthDate: String = "",
    val birthDateHideYear: Boolean = false,
    val gender: String = "",
    val avatarId: String = "",
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: String? = null,
    val saveSuccess: Boolean = false,
    val sessionExpired: Boolean = false,
)
