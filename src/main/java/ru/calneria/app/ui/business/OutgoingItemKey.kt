/*
 * Returns key's result for the invite at the given index. Out-of-range indices throw.
 */
package ru.calneria.app.ui.business

internal class OutgoingItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<OutgoingInvite>,
) : Function1<Int?, Any?> {
    override fun invoke(p0: Int?): Any? = key(items.get(p0!!))
}
