/*
 * A function that returns null for every item, whatever is passed in.
 */
package ru.calneria.app.ui.business.requests

object SummaryViewNoKeys : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
