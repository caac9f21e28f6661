package ru.calneria.app.ui.chats.join_requests

/**
 * Маппинг кодов ошибок сервера (`...REQUEST_*`, `COOLDOWN_*`,
 * `MESSAGE_TOO_LONG`, `PERMISSION_DENIED`, `CHAT_NOT_FOUND`,
 * `PRIVACY_MODE_INVALID`) в текст для пользователя.
 */
fun humanizeJoinError(code: String?): String {
    // The value is trimmed but not upper-cased. Matching is by substring, so the first branch that
    // matches wins.
    val upper = code.orEmpty().trim()
    return when {
        upper.contains("COOLDOWN_ACTIVE") -> "Вы недавно подавали заявку. Подождите."
        upper.contains("ALREADY_MEMBER") -> "Вы уже участник этого чата"
        upper.contains("ALREADY_PENDING") -> "Заявка уже подана и ожидает рассмотрения"
        upper.contains("REQUEST_NOT_PENDING") -> "Заявка уже обработана"
        upper.contains("REQUEST_NOT_FOUND") -> "Заявка не найдена"
        // The 200-character limit appears only in this text, and nothing here enforces it.
        upper.contains("MESSAGE_TOO_LONG") -> "Сообщение слишком длинное (макс. 200 символов)"
        upper.contains("PERMISSION_DENIED") -> "Недостаточно прав"
        upper.contains("CHAT_NOT_FOUND") -> "Чат не найден"
        upper.contains("PRIVACY_MODE_INVALID") -> "В этот чат заявки не принимаются"
        // Null and blank codes reach this branch only after every substring test has failed.
        upper.isEmpty() -> "Неизвестная ошибка"
        else -> "Ошибка: $upper"
    }
}
