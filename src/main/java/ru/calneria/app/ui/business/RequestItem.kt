/*
 * Holds one request's fields; only id, title and status are non-null, the rest may be absent.
 */
package ru.calneria.app.ui.business

internal data class RequestItem(
    val id: String,
    val title: String,
    val description: String?,
    val status: String,
    val priority: String?,
    val category: String?,
    val creatorName: String?,
    val createdAt: String?,
)
