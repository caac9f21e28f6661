package ru.calneria.app.ui.chats.broadcast

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Чистые помощники для broadcast-экранов: счётчик подписчиков, дата публикации,
 * текст ошибки и разбор ссылки на тему.
 */
object BroadcastFormat {

    /**
     * Компактный счётчик: до тысячи — число как есть, дальше — тысячи и миллионы
     * с обрезкой хвостовых нулей и разделителя. Отрицательные считаются как 0.
     */
    fun count(n: Long): String {
        val v = if (n < 0L) 0L else n
        return when {
            v < 1_000L -> v.toString()
            v < 1_000_000L -> ""
                .format(Locale.ROOT, v / 1_000.0).trimEnd('0').trimEnd('.', ',') + ""
            else -> ""
                .format(Locale.ROOT, v / 1_000_000.0).trimEnd('0').trimEnd('.', ',') + ""
        }
    }

    /**
     * ISO-дата публикации в локальной зоне. Пустой вход → `""`,
     * неразбираемая строка возвращается как есть.
     */
    fun postedAt(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern(""))
        } catch (_: Exception) {
            iso
        }
    }

    /**
     * Код ошибки → русский текст. `BROADCAST_RATE_LIMIT:<ts>` → сообщение о лимите
     * с датой следующего слота. Неизвестные коды возвращаются как есть, пустой → «Неизвестная ошибка».
     */
    fun mapError(err: String?): String = when (val e = err ?: "") {
        "forbidden" -> "У вас нет права."
        "PERMISSION_DENIED" -> "У вас нет права."
        "ALREADY_SUBSCRIBED" -> "Подписка уже существует."
        "SUBSCRIPTION_NOT_FOUND" -> "Подписка не найдена."
        "INVALID_SUBSCRIPTION_ID" -> "Некорректный идентификатор подписки."
        "ALREADY_UNSUBSCRIBED" -> "Подписка уже прервана."
        "NOT_A_BROADCAST_TOPIC" -> "Тема-источник не является broadcast-темой."
        "BROADCAST_TOPIC_NOT_ACTIVE" -> "Тема-источник не активна."
        "TOPIC_NOT_FOUND" -> "Тема не найдена."
        "DESTINATION_TOPIC_NOT_FOUND" -> "Тема-приёмник не найдена."
        "MESSAGE_NOT_FOUND" -> "Сообщение не найдено."
        "SELF_SUBSCRIPTION" -> "Нельзя подписать тему саму на себя."
        else -> when {
            e.startsWith("BROADCAST_RATE_LIMIT:") -> {
                "Лимит публикаций исчерпан. Следующий слот — " + postedAt(e.substring(21)) + "."
            }
            e.isBlank() -> "Неизвестная ошибка"
            else -> e
        }
    }

    /**
     * Разбирает ссылку на тему (в том числе с префиксом `calneria://broadcast/`) в пару
     * идентификаторов. Пустой вход, другие `calneria://`-ссылки и неполные пары → `null`.
     */
    fun parseLink(text: String?): Pair<String, String>? {
        val t = text?.takeIf { it.isNotBlank() } ?: return null
        val trimmed = t.trim()
        val lower = trimmed.lowercase()
        val link = if (lower.startsWith("calneria://broadcast/")) trimmed.substring(21) else if (lower.startsWith("calneria://")) return null else trimmed
        val parts = link.trim(*charArrayOf()).split(*charArrayOf())
        if (parts.size < 2) return null
        val uid = parts[0].trim()
        val tid = parts[1].trim()
        if (uid.isEmpty() || tid.isEmpty()) return null
        return uid to tid
    }
}
