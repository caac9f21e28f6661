/*
 * Binds one search result to a pick callback; invoking it passes that user's id and display name.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.UserSearchResult

internal class PickUserAction(
    private val onPick: (String, String) -> Unit,
    private val u: UserSearchResult,
) : () -> Unit {
    override fun invoke() {
        pick()
    }

    fun pick() {
        onPick(u.id, u.displayName)
    }
}
