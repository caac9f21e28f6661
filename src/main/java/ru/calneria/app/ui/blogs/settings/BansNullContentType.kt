/*
 * Gives every item the content type null, whatever item is passed.
 */
package ru.calneria.app.ui.blogs.settings

object BansNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
