package ru.calneria.app.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Пункт нижнего меню: маршрут, подпись и иконка.
 */
data class BottomNavItem(val route: String, val label: String, val icon: ImageVector)
