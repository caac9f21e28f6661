/*
 * Formats a zoned timestamp for a message list: just the local time for today, "вчера" plus the
 * time for yesterday, and otherwise the day with an abbreviated Russian month name.
 */
package ru.calneria.app.util

fun formatMessageTime(sentAt: String): String {
    if (sentAt.isBlank()) return ""
    return try {
        val zdt = java.time.ZonedDateTime.parse(sentAt)
            .withZoneSameInstant(java.time.ZoneId.systemDefault())
        // Both today and the parsed time use the device's default zone, so the label follows the
        // device's current date.
        val today = java.time.LocalDate.now(java.time.ZoneId.systemDefault())
        val yesterday = today.minusDays(1)
        val date = zdt.toLocalDate()
        val timeFmt = java.time.format.DateTimeFormatter.ofPattern("HH:mm")
        when (date) {
            today -> zdt.format(timeFmt)
            yesterday -> "вчера ${zdt.format(timeFmt)}"
            else -> zdt.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM", java.util.Locale("ru")))
        }
    } catch (_: Exception) {
        // If parsing fails, the last five characters of the raw string are returned, or the whole
        // string when it is shorter.
        sentAt.takeLast(5)
    }
}
