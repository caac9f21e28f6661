/*
 * A content-type function that ignores its argument and always returns null.
 */
package ru.calneria.app.ui.business.requests

private val requestCategoriesNoContentType: (Any?) -> Any? = { null }
