/*
 * Turns a per-invite contentType function into a lookup by index over items.
 */
package ru.calneria.app.ui.business

internal class IncomingListContentType(
    private val contentType: (IncomingInvite) -> Any?,
    private val items: List<IncomingInvite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
