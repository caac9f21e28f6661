package ru.calneria.app.ui.chats.invites

/**
 * Пресеты maxUses для UI; null — без заданного значения.
 */
enum class MaxUsesChoice(val label: String, val value: Int?) {
    One("1", 1),
    Five("5", 5),
    Ten("10", 10),
    Fifty("50", 50),
    Hundred("100", 100),
    /**
     * Unlimited and Custom both have a null value. Compare the entry itself, not value.
     */
    Unlimited("Без лимита", null),
    Custom("Свой", null),
}
