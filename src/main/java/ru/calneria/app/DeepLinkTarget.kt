package ru.calneria.app

/**
 * Цель перехода по deep link: чат, его имя и тип.
 */
data class DeepLinkTarget(
    val chatId: String,
    val chatName: String,
    val chatType: String
)
