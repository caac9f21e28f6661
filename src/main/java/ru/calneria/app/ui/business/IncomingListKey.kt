/*
 * Turns a per-invite key function into a lookup by index over items.
 */
package ru.calneria.app.ui.business

internal class IncomingListKey(
    private val key: (IncomingInvite) -> Any,
    private val items: List<IncomingInvite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
