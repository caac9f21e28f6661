/*
 * A function object that maps any argument, null included, to null.
 */
package ru.calneria.app.ui.chats

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? { return null }
}
