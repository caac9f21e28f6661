/*
 * A function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.settings

object ProxyNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?) = null
}
