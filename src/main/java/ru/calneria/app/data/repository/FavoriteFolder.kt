/*
 * Immutable data class holding a folder's id, nullable parent id, name, category, position and
 * depth.
 */
package ru.calneria.app.data.repository

data class FavoriteFolder(
    val id: String,
    val parentId: String?,
    val name: String,
    val category: String,
    val position: Int,
    val depth: Int,
)
