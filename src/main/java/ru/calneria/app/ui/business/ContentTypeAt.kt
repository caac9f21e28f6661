/*
 * Maps a list index to its item's content type through the given lambda.
 */
package ru.calneria.app.ui.business

class ContentTypeAt(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
