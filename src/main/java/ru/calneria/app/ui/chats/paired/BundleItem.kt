/*
 * Holds one bundle entry's id, name and four status flags as read-only values.
 */
package ru.calneria.app.ui.chats.paired

/**
 * As a data class, two items are equal only when all five fields match.
 */
data class BundleItem(
    val id: String,
    val name: String,
    val isMain: Boolean,
    val isPrivate: Boolean,
    val frozen: Boolean
)
