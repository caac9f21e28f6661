/*
 * Holds one user record decoded from JSON; only id and display_name must be present, others
 * default.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class UserSearchResult(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val email: String = "",
    val username: String = "",
    @SerialName("is_contact") val isContact: Boolean = false,
)
