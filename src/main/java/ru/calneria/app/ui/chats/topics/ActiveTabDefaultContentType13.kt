/*
 * Ignores its single argument and always returns null.
 */
package ru.calneria.app.ui.chats.topics

object ActiveTabDefaultContentType13 : Function1<Any?, Void?> {
    override fun invoke(t: Any?): Void? {
        return null
    }
}
