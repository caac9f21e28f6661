/*
 * Returns contentType's result for the invite at a given list index. A null index throws.
 */
package ru.calneria.app.ui.business

internal class OutgoingItemContentType(
    private val contentType: Function1<Any?, Any>,
    private val items: List<OutgoingInvite>,
) : Function1<Int?, Any?> {
    override fun invoke(p0: Int?): Any? = contentType(items.get(p0!!))
}
