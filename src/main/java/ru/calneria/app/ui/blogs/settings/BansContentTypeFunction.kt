/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects.
 */
package ru.calneria.app.ui.blogs.settings

class BansContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
