/*
 * A function object that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats

object ForwardMessageNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
