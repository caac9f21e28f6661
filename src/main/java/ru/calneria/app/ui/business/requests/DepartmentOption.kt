/*
 * Holds a department's id, name and nullable parent id.
 */
package ru.calneria.app.ui.business.requests

data class DepartmentOption(val id: String, val name: String, val parentId: String?)
