/*
 * Immutable value pairing a category key with its title; equality compares both fields.
 */
package ru.calneria.app.ui.folders

data class CategoryDef(val key: String, val title: String)
