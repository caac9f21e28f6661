package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A group of contacts together with its member count. */
@Serializable
data class ContactGroupItem(
    val id: String,
    val name: String,
    val color: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("member_count") val memberCount: Long = 0,
)
