/*
 * Turns a per-user contentType function into an index-based one for a lazy list, reading
 * items[index]; an out-of-range index throws.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.UserSearchResult

// Lambda class for users item contentType
class UsersItemContentType(
    private val contentType: (UserSearchResult) -> Any?,
    private val items: List<UserSearchResult>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
