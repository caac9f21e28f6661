/*
 * Pairs a permission key with the scope it applies in.
 */
package ru.calneria.app.ui.business.roles

data class PermissionAssignment(val key: String, val scope: String)
