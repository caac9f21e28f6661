package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the content mark catalog.
 *
 * `code` identifies the mark; `title_ru` is its human label.
 */
@Serializable
data class ContentMarkCatalogModel(
    val code: String,
    @SerialName("title_ru") val titleRu: String,
    val description: String? = null,
    @SerialName("default_severity") val defaultSeverity: String = "soft",
    @SerialName("is_active") val isActive: Boolean = true,
)
