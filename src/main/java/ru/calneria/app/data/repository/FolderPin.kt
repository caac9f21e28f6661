/*
 * Pairs a pinned chat id with its position in a folder.
 */
package ru.calneria.app.data.repository

data class FolderPin(val chatId: String, val position: Int)
