package ru.calneria.app.ui.business

/** Запись модерации организации. */
internal data class OrgModerationItem(
    val id: String,
    val name: String,
    val legalForm: String?,
    val inn: String?,
    val hidden: Boolean,
)
