/*
 * Turns a per-entry content-type function into an index-based one; an index outside items throws.
 */
package ru.calneria.app.ui.settings

import ru.calneria.app.proxy.ProxyEntry

class ProxyItemContentType(private val contentType: Function1<ProxyEntry, Any?>, private val items: List<ProxyEntry>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
