/*
 * Turns a settings key into a tab and an optional anchor, then opens chat settings with them for
 * this chat.
 */
package ru.calneria.app.ui.chats

internal class ChatSettingsKeyHandler(
    private val onOpenChatSettings: (String, String, String, String?) -> Unit,
    private val chatId: String,
    private val chatName: String
) : (String) -> Unit {
    override fun invoke(key: String) {
        // Any key not listed, including an empty one, falls back to the this_chat tab with no
        // anchor.
        val (tab, anchor) = when (key) {
            "invite_members" -> "bundle" to "invite_links"
            "privacy_mode" -> "this_chat" to "privacy"
            "avatar_desc" -> "this_chat" to "avatar"
            else -> "this_chat" to null
        }
        onOpenChatSettings(chatId, chatName, tab, anchor)
    }
}
