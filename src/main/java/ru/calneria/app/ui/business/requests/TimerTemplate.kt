/*
 * Holds one timer template's minute settings, its archive flag and the category pairs that use it.
 */
package ru.calneria.app.ui.business.requests

data class TimerTemplate(
    val id: String,
    val name: String,
    val pickupMinutes: Int,
    val completionMinutes: Int,
    val reminderBeforeMinutes: Int?,
    val isArchived: Boolean,
    val usedByCategories: List<Pair<String, String>>,
)
