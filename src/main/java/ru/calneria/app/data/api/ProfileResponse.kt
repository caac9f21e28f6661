/*
 * Profile reply; absent ok decodes as false, absent profile or error as null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val ok: Boolean = false,
    val profile: UserProfile? = null,
    val error: String? = null,
)
