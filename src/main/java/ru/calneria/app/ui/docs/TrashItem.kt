/*
 * Value holder for one trashed document, with daysLeft as an Int.
 */
package ru.calneria.app.ui.docs

data class TrashItem(
    val id: String,
    val title: String,
    val ownerId: String,
    val deletedAt: String,
    val daysLeft: Int,
)
