/*
 * Describes one catalog entry by its key, group and description.
 */
package ru.calneria.app.ui.business.roles

data class CatalogItem(val key: String, val group: String, val description: String)
