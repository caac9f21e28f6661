/*
 * Holds one organization's display fields; only id and name are required.
 */
package ru.calneria.app.ui.business

data class OrgItem(
    val id: String,
    val name: String,
    val form: String?,
    val inn: String?,
    val logoLetter: String?,
    val role: String?,
)
