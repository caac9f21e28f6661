package ru.calneria.app.transport

/**
 * Альтернативный канал доступа к API; список хранит [AltChannelStore]. */
data class AltChannel(
    val id: String,
    val name: String,
    val priority: Int,
    val transport: String,
    /** Исходный JSON записи канала целиком. */
    val rawJson: String,
)
