package ru.calneria.app.ui.business

/** Отклик на вакансию. */
internal data class ApplicationItem(
    val id: String,
    val vacancyTitle: String?,
    val applicantName: String?,
    val coverLetter: String?,
    val status: String,
    val createdAt: String?,
)
