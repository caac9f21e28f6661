/*
 * A function object that returns null for any argument of any type.
 */
package ru.calneria.app.ui.contacts

internal object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
