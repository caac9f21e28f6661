package ru.calneria.app.ui.business

/** Запись чёрного списка. */
internal data class BlacklistEntry(
    val userId: String,
    val displayName: String?,
    val reason: String?,
    val blockedAt: String?,
)
