/*
 * A private function value that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.chats.topics

private val ActiveTabItemsDefault1: (Any?) -> Any? = { null }
