/*
 * Adapts a content-type function to index lookup by applying it to the role at that position.
 */
package ru.calneria.app.ui.chats.admin

import ru.calneria.app.data.api.ChatRoleInfo

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatRoleInfo>
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType.invoke(items[i]) }
