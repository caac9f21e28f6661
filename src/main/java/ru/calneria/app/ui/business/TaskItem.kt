package ru.calneria.app.ui.business

// ---------- Data классы ----------
data class TaskItem(
    val id: String, val title: String, val description: String?,
    val status: String, val priority: String?, val creatorName: String?,
    val deadline: String?, val createdAt: String?
)
