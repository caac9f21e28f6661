package ru.calneria.app.data.repository

/** Параметры отображения папок. */
data class FolderSettings(
    val stripWidth: Int = 70,   // ширина узкой полосы
    val showNames: Boolean = true,
    val swipeBetween: Boolean = false,
)
