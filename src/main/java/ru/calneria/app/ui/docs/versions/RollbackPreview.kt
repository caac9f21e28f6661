package ru.calneria.app.ui.docs.versions

/** Текущее состояние документа и целевая версия для отката. */
data class RollbackPreview(
    val docId: String,
    val targetId: String,
    val currentTitle: String,
    val currentBody: String,
    val targetTitle: String,
    val targetBody: String,
    val targetVersionNo: Int,
    val targetAuthor: String,
    val targetCreatedAt: String,
)
