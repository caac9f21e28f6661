/*
 * Holds a favorites tab's kind alongside the title it displays.
 */
package ru.calneria.app.ui.favorites

internal data class CategoryTab(
    val kind: String,
    val title: String,
)
