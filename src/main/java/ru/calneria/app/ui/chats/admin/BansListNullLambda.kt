/*
 * A function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats.admin

object BansListNullLambda : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
