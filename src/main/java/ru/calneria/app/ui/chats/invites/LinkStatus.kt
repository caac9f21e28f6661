package ru.calneria.app.ui.chats.invites

/**
 * Статус ссылки-приглашения с подписью для UI.
 */
enum class LinkStatus(val label: String) {
    /**
     * Each label is display text only, and the label does not identify a status.
     */
    Active("Активна"),
    Expired("Истекла"),
    Revoked("Отозвана"),
    Exhausted("Использована"),
}
