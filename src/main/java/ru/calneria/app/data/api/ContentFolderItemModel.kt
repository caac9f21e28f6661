package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One item inside a folder, identified by [itemKind] and [itemId]. */
@Serializable
data class ContentFolderItemModel(
    val id: String,
    @SerialName("folder_id") val folderId: String,
    @SerialName("item_kind") val itemKind: String,
    @SerialName("item_id") val itemId: String,
    @SerialName("added_at") val addedAt: String? = null,
    val snapshot: JsonElement? = null,
)
