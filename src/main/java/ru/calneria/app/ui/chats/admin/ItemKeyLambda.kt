/*
 * Adapts a key function to index lookup by applying it to that role.
 */
package ru.calneria.app.ui.chats.admin

import ru.calneria.app.data.api.ChatRoleInfo

internal class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<ChatRoleInfo>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = key.invoke(items[i]) }
