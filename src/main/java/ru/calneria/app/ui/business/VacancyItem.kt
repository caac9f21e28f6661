/*
 * Holds one vacancy as an immutable data class; five of its descriptive text fields may be null.
 */
package ru.calneria.app.ui.business

data class VacancyItem(
    val id: String,
    val orgName: String,
    val title: String,
    val description: String?,
    val department: String?,
    val employmentType: String?,
    val salaryRange: String?,
    val requirements: String?,
)
