/*
 * Serializable search reply with an ok flag; a missing users field decodes as an empty list.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchResponse(
    val ok: Boolean,
    val users: List<UserSearchResult> = emptyList(),
)
