package ru.calneria.app.ui.chats.invites

/**
 * Маппинг кодов ошибок сервера (`INVITE_*`, `VANITY_*`, `PERMISSION_DENIED`,
 * `NOT_PARTICIPANT`) в текст для пользователя.
 */
fun humanizeInviteError(code: String?): String {
    // The value is trimmed but not upper-cased, so matching is case-sensitive. A lower-case code
    // falls through to the generic "Ошибка" text.
    val upper = code.orEmpty().trim()
    return when {
        upper.contains("VANITY_TAKEN") -> "Это vanity-имя уже занято"
        upper.contains("VANITY_INVALID") -> "Недопустимое vanity-имя"
        upper.contains("VANITY_NOT_ALLOWED") -> "Vanity недоступны для этого чата"
        upper.contains("PERMISSION_DENIED") -> "Недостаточно прав"
        upper.contains("INVITE_INVALID") -> "Ссылка не найдена"
        upper.contains("INVITE_REVOKED") -> "Ссылка уже отозвана"
        upper.contains("INVITE_EXPIRED") -> "Срок действия ссылки истёк"
        upper.contains("INVITE_EXHAUSTED") -> "Лимит использований исчерпан"
        upper.contains("NOT_PARTICIPANT") -> "Вы не участник чата"
        // This is checked after the substring tests. Null, empty and whitespace-only codes all end
        // up here.
        upper.isEmpty() -> "Неизвестная ошибка"
        else -> "Ошибка: $upper"
    }
}
