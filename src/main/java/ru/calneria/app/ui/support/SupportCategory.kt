/*
 * Describes one support category by its machine code, Russian label and group.
 */
package ru.calneria.app.ui.support

data class SupportCategory(val code: String, val ru: String, val group: String)
