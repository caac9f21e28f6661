package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Профиль пользователя. Только id обязателен; необязательные поля анкеты — null, если не заданы.
 */
@Serializable
data class UserProfile(
    val id: String,
    val phone: String? = null,
    @SerialName("display_name") val displayName: String = "",
    val email: String = "",
    val nickname: String? = null,
    @SerialName("status_text") val statusText: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val patronymic: String? = null,
    val about: String? = null,
    @SerialName("profile_phone") val profilePhone: String? = null,
    val country: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_date_hide_year") val birthDateHideYear: Boolean = false,
    val gender: String? = null,
    @SerialName("avatar_id") val avatarId: String? = null,
    val relationship: String? = null,
)
