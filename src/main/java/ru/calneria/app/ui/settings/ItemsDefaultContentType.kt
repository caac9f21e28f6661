/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.settings

internal object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p0: Any?): Nothing? = null
}
