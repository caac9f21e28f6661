/*
 * Holds one subsidiary with its id, name and an optional legal form.
 */
package ru.calneria.app.ui.business

data class SubsidiaryItem(val id: String, val name: String, val legalForm: String?)
