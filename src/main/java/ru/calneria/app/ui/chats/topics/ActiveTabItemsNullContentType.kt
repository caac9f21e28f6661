/*
 * Ignores its argument and always returns null as the content type.
 */
package ru.calneria.app.ui.chats.topics

private object ActiveTabItemsNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
