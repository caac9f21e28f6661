package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.UserSearchResult

// Lambda class for users item key
class UsersItemKey(
    private val key: (UserSearchResult) -> Any,
    private val items: List<UserSearchResult>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
