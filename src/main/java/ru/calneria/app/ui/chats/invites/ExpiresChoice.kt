/*
 * Preset expiry choices for an invite link, each with a display label. The fixed presets turn into
 * an ISO-8601 UTC timestamp counted from now, and None and Custom give null.
 */
package ru.calneria.app.ui.chats.invites

import java.time.Instant
import java.time.temporal.ChronoUnit

enum class ExpiresChoice(val label: String) {
    OneHour("1 час"),
    OneDay("1 день"),
    SevenDays("7 дней"),
    ThirtyDays("30 дней"),
    None("Без срока"),
    Custom("Своё время");

    /**
     * Возвращает ISO-строку expiresAt или null если None или Custom.
     */
    fun computeIso(): String? {
        // The clock is read on every call. On an Instant a day is exactly 86,400 seconds, with no
        // time-zone shift.
        val now = Instant.now()
        return when (this) {
            OneHour -> now.plus(1, ChronoUnit.HOURS).toString()
            OneDay -> now.plus(1, ChronoUnit.DAYS).toString()
            SevenDays -> now.plus(7, ChronoUnit.DAYS).toString()
            ThirtyDays -> now.plus(30, ChronoUnit.DAYS).toString()
            None, Custom -> null
        }
    }
}
