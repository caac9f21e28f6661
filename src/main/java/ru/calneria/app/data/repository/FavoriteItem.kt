package ru.calneria.app.data.repository

/** One favorite card. */
data class FavoriteItem(
    val id: String,
    val kind: String,
    val originalId: String,
    val originalChatId: String?,
    val originalAuthorId: String?,
    val originalSentAt: String?,
    val savedAt: String?,
    val folderId: String?,
    val note: String?,
    val bytesEstimate: Long,
    val isLocalOnly: Boolean,
)
