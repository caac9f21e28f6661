package ru.calneria.app.transport

/** Текущий канал доступа. */
enum class ChannelStatus { PRIMARY, ALT, NONE }
