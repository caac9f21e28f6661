/*
 * Holds one section entry: a key, a display label and an emoji.
 */
package ru.calneria.app.ui.business

data class SectionItem(val key: String, val label: String, val emoji: String)
