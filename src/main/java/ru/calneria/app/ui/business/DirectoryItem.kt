package ru.calneria.app.ui.business

/** Сотрудник в справочнике. */
data class DirectoryItem(
    val id: String,
    val fullName: String,
    val position: String?,
    val department: String?,
    val phone: String?,
    val email: String?,
    val accountId: String?,
)
