/*
 * A single shared function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats.admin

internal object NullLambda : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
