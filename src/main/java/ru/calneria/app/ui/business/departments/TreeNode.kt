/*
 * Wraps a department with its child nodes, forming a recursive tree.
 */
package ru.calneria.app.ui.business.departments

internal data class TreeNode(
    val item: DepartmentItem,
    val children: List<TreeNode>
)
