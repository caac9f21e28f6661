/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats.admin

object NullContentType : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
