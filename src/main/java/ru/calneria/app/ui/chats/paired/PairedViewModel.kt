/*
 * Turns a backend error code into a Russian user-facing message by substring matching. Branches
 * are checked in order, so the first code found inside the text wins.
 */
package ru.calneria.app.ui.chats.paired

fun humanizeError(code: String?): String {
    // Null becomes empty and spaces are trimmed, so null or blank input falls through to the
    // unknown-error message.
    val c = (code ?: "").trim()
    return when {
        c.contains("PAIRED_LIMIT_REACHED") -> "Лимит: уже 5 парных чатов в связке"
        c.contains("NAME_TOO_LONG") -> "Название слишком длинное (максимум 128 символов)"
        c.contains("WRONG_PASSWORD") || c.contains("INVALID_PASSWORD") -> "Неверный пароль"
        c.contains("PERMISSION_DENIED") -> "Недостаточно прав"
        c.contains("NOT_PARTICIPANT") -> "Вы не участник чата"
        c.contains("ALREADY_FROZEN") -> "Парный уже заморожен"
        c.contains("NOT_FROZEN") -> "Парный не заморожен"
        c.contains("PAIRED_NOT_FOUND") -> "Парный чат не найден"
        c.isEmpty() -> "Неизвестная ошибка"
        else -> "Ошибка: $c"
    }
}
