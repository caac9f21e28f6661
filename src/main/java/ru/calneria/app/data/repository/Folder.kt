/*
 * Folder record: display fields, sort position, rules and pinned chats.
 */
package ru.calneria.app.data.repository

data class Folder(
    val id: String,
    val name: String?,
    val icon: String,
    val position: Int,
    val rules: FolderRules,
    val pins: List<FolderPin>,
)
