package ru.calneria.app.ui.support

import androidx.compose.ui.graphics.Color

/**
 * Стиль отображения участника переписки: подпись роли, цвета пузыря и выравнивание.
 */
internal data class RoleStyle(
    val label: String,
    val container: Color,
    val content: Color,
    val alignEnd: Boolean,
)
