/*
 * Holds one folder record decoded from snake_case JSON via kotlinx.serialization.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If kind, item_count or created_at are missing, they decode as "mixed", 0 and null.
 */
@Serializable
data class ContentFolderModel(
    val id: String,
    val name: String,
    val kind: String = "mixed",
    @SerialName("item_count") val itemCount: Long = 0,
    @SerialName("created_at") val createdAt: String? = null,
)
