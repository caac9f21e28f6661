/*
 * Holds one resume's fields; only id and title are non-null, the other details are optional.
 */
package ru.calneria.app.ui.business

internal data class ResumeItem(
    val id: String,
    val title: String,
    val experience: String?,
    val skills: String?,
    val education: String?,
    val portfolioUrl: String?,
    val salaryExpectation: String?,
)
