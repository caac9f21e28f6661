/*
 * Serializable request body that sends a new display name under the JSON key "display_name".
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    @SerialName("display_name") val displayName: String
)
