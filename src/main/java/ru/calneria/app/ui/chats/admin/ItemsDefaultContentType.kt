/*
 * A shared function object that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats.admin

object ItemsDefaultContentType : (@JvmSuppressWildcards Any?) -> @JvmSuppressWildcards Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
