/*
 * Adapts the profile handler to a uid-only callback, passing an empty string as the name.
 */
package ru.calneria.app.ui.chats

internal class OpenProfileByUidAction(
    private val onProfileClick: (String, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(uid: String) {
        onProfileClick(uid, "")
    }
}
