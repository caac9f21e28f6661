/*
 * Holds a content-type lambda that assigns no type to any item.
 */
package ru.calneria.app.ui.business

private val vacancyNoContentType = { _: Any? -> null }
