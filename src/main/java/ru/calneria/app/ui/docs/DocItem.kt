/*
 * Document summary without body, organisation or visibility; keeps size, owner and permission.
 */
package ru.calneria.app.ui.docs

data class DocItem(
    val id: String,
    val title: String,
    val updatedAt: String,
    val charCount: Int,
    val ownerId: String,
    val myPerm: String,
)
