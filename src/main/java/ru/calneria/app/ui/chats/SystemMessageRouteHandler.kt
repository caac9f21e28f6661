/*
 * Opens the screen that a system message route points to for this chat: either settings, with the
 * route's tab and anchor, or topics management.
 */
package ru.calneria.app.ui.chats

internal class SystemMessageRouteHandler(
    private val onOpenChatSettings: (String, String, String, String?) -> Unit,
    private val chatId: String,
    private val chatName: String,
    private val onOpenTopicsManagement: (String) -> Unit
) : (SystemMessageRoute) -> Unit {
    override fun invoke(route: SystemMessageRoute) {
        when (route) {
            is SystemMessageRoute.Settings -> onOpenChatSettings(chatId, chatName, route.tab, route.anchor)
            is SystemMessageRoute.Topics -> onOpenTopicsManagement(chatId)
        }
    }
}
