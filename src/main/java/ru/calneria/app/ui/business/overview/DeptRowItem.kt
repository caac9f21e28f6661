/*
 * Immutable row data for an overview list; depth, expanded and hasChildren fields describe
 * nesting, and optional fields default to zero, false or empty.
 */
package ru.calneria.app.ui.business.overview

internal data class DeptRowItem(
    val type: String, val id: String, val name: String, val depth: Int,
    val expanded: Boolean, val hasChildren: Boolean, val memberCount: Int = 0,
    val isHead: Boolean = false, val position: String = "", val archived: Boolean = false,
)
