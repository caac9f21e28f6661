/*
 * Holds one request category's eight immutable fields, where parentId alone may be null.
 */
package ru.calneria.app.ui.business.requests

data class RequestCategory(
    val id: String,
    val parentId: String?,
    val name: String,
    val color: String,
    val isFallback: Boolean,
    val isArchived: Boolean,
    val visibilityMode: String,
    val memberVisible: Boolean,
)
