/*
 * Ignores its argument and returns null for every input.
 */
package ru.calneria.app.ui.business

object OutgoingNoKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
