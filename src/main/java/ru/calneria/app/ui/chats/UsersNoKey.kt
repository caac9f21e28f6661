package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.UserSearchResult

// Lambda class for no contentType (users)
object UsersNoKey : (UserSearchResult) -> Any? {
    /**
     * Always null, so every user row has the same unspecified content type.
     */
    override fun invoke(item: UserSearchResult): Any? = null
}
