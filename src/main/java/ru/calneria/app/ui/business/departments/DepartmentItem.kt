/*
 * Holds one department as an immutable data class, in which only parentId may be null.
 */
package ru.calneria.app.ui.business.departments

data class DepartmentItem(
    val id: String,
    val parentId: String?,
    val name: String,
    val description: String,
    val sortOrder: Int,
    val isArchived: Boolean,
    val headIds: List<String>,
    val memberCount: Long,
)
