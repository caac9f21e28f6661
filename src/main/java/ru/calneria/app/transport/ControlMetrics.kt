package ru.calneria.app.transport

/** Метрики адаптивного цикла для периодического лога: доли полос 500/1000 мс и доля входящего трафика. */
data class ControlMetrics(
    val fg500: Double,
    val fg1000: Double,
    val ratioIn: Double,
)
