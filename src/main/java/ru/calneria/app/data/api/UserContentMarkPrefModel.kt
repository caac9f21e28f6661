/*
 * Serializable preference for one mark code, read from snake_case JSON keys; a missing updated_at
 * becomes null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserContentMarkPrefModel(
    @SerialName("mark_code") val markCode: String,
    val pref: String,
    @SerialName("updated_at") val updatedAt: String? = null,
)
