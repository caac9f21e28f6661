/*
 * Decodes a topic record from snake_case JSON keys; a missing is_active becomes true and a missing
 * sort_order becomes 0.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InterestTopicModel(
    val id: Int, val code: String, @SerialName("title_ru") val titleRu: String, @SerialName("is_active") val isActive: Boolean = true, @SerialName("sort_order") val sortOrder: Int = 0
)
