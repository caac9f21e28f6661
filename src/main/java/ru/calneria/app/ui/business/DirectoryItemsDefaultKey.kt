/*
 * Holds a key function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.business

private val DirectoryItemsDefaultKey: (Any?) -> Any? = { null }
