/*
 * Holds the fixed catalogue of support categories and maps a category code to its Russian label.
 * Each entry carries a code, a label and a group, either "Жалобы" or "Запросы".
 */
package ru.calneria.app.ui.support

object SupportCategories {
    /**
     * label() returns the first entry with a matching code, so with a duplicated code the earlier
     * entry wins. For example, label("request_other") gives "Другое", and label("unknown") falls
     * back to "unknown".
     */
    val ALL: List<SupportCategory> = listOf(
        SupportCategory("complaint_post", "Жалоба на пост", "Жалобы"),
        SupportCategory("complaint_comment", "Жалоба на комментарий", "Жалобы"),
        SupportCategory("complaint_dm", "Жалоба на сообщение в личке", "Жалобы"),
        SupportCategory("complaint_group_msg", "Жалоба на сообщение в группе", "Жалобы"),
        SupportCategory("complaint_profile", "Жалоба на профиль", "Жалобы"),
        SupportCategory("complaint_blog", "Жалоба на блог/канал/чат", "Жалобы"),
        SupportCategory("complaint_audio_license", "Аудио без лицензии", "Жалобы"),
        SupportCategory("complaint_promo", "Нарушение в промо", "Жалобы"),
        SupportCategory("request_birthdate_change", "Изменить дату рождения", "Запросы"),
        SupportCategory("request_payment", "Проблема с оплатой", "Запросы"),
        SupportCategory("request_account_recovery", "Восстановление аккаунта", "Запросы"),
        SupportCategory("request_techbug", "Технический баг", "Запросы"),
        SupportCategory("request_other", "Другое", "Запросы"),
    )

    /** Русская подпись категории по code (фоллбек — сам code). */
    fun label(code: String): String = ALL.firstOrNull { it.code == code }?.ru ?: code
}
