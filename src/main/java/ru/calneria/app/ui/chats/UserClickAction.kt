package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.UserSearchResult

// Lambda class for user item click
class UserClickAction(
    private val onUserClick: (UserSearchResult) -> Unit,
    private val user: UserSearchResult
) : () -> Unit {
    /**
     * Forwards the captured user, so each row reports its own result.
     */
    override fun invoke() { onUserClick(user) }
}
