/*
 * Serializable result of a profile update, where error decodes to null when the key is absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponse(
    val ok: Boolean,
    val error: String? = null
)
