/*
 * Holds a role id and name; data-class equality compares both fields.
 */
package ru.calneria.app.data.api

data class RoleRef(
    val roleId: String,
    val name: String,
)
