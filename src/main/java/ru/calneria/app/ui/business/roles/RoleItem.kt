/*
 * Holds one role's data; parentRoleId is nullable and memberCount is a Long.
 */
package ru.calneria.app.ui.business.roles

data class RoleItem(val id: String, val name: String, val description: String,
                    val parentRoleId: String?, val isSystem: Boolean, val memberCount: Long)
