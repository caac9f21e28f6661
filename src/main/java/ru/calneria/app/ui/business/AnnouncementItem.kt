package ru.calneria.app.ui.business

/** Объявление; requiresAck — требуется подтверждение ознакомления. */
data class AnnouncementItem(
    val id: String,
    val title: String,
    val body: String,
    val authorName: String?,
    val createdAt: String?,
    val requiresAck: Boolean,
    val ackCount: Int,
)
