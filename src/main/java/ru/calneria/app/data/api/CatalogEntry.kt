/*
 * Immutable value record tying an action key to its group kind, label, default flag and display
 * order.
 */
package ru.calneria.app.data.api

data class CatalogEntry(
    val actionKey: String,
    val groupKind: String,
    val ruLabel: String,
    val defaultForBase: Boolean,
    val displayOrder: Int,
)
