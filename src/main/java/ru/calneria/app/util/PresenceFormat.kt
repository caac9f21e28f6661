/*
 * Turns an ISO-8601 instant string into a Russian "last seen" label: relative wording within the
 * last hour, then today, yesterday or a short date with the time. Blank or unparseable input gives
 * an empty string.
 */
package ru.calneria.app.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
private val shortDateFmt = DateTimeFormatter.ofPattern("dd.MM.yy", Locale("ru"))

/**
 * Example: a value 90 seconds before nowMs gives diffSec 90 and diffMin 1, so the result is "1
 * минуту назад". A timestamp later than nowMs makes diffSec negative and falls into "только что".
 */
fun formatLastSeen(lastSeenAt: String, nowMs: Long = System.currentTimeMillis()): String {
    if (lastSeenAt.isBlank()) return ""
    return try {
        val instant = Instant.parse(lastSeenAt)
        val diffSec = (nowMs - instant.toEpochMilli()) / 1000
        val diffMin = diffSec / 60
        when {
            diffSec <= 60 -> "только что"
            diffMin < 60 -> "$diffMin ${minutesWord(diffMin)} назад"
            else -> {
                // Dates are compared in the device's default zone, so the same instant can read as
                // today or yesterday depending on that zone.
                val zone = ZoneId.systemDefault()
                val zdt = instant.atZone(zone)
                val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                val yesterday = today.minusDays(1)
                val date = zdt.toLocalDate()
                when (date) {
                    today -> "сегодня ${zdt.format(timeFmt)}"
                    yesterday -> "вчера ${zdt.format(timeFmt)}"
                    else -> "${date.format(shortDateFmt)} ${zdt.format(timeFmt)}"
                }
            }
        }
    } catch (_: Exception) {
        ""
    }
}

// Russian plural form of "minute" for the given count.
private fun minutesWord(n: Long): String = when {
    // The 11..14 check runs first so that 11 gives "минут" rather than "минуту". By the later
    // rules, 21 gives "минуту" and 23 gives "минуты".
    n % 100 in 11..14 -> "минут"
    n % 10 == 1L -> "минуту"
    n % 10 in 2..4 -> "минуты"
    else -> "минут"
}
