package ru.calneria.app.ui.docs.versions

/**
 * Локальная модель — полная версия документа (включает `body`).
 */
data class VersionFull(
    val id: String,
    val docId: String,
    val versionNo: Int,
    val title: String,
    val body: String,
    val authorId: String,
    val createdAt: String,
    val isFinalized: Boolean,
    val conflictBranch: String?,
    val label: String?,
    val note: String,
)
