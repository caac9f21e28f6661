/*
 * Builds the "Приложение" row of the settings list from a navigation callback captured at
 * construction, so the caller creates the object once and draws the row by calling the instance.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsApplications
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Приложение».
 * По нажатию вызывает [onOpenAppSettings].
 */
class AppSettingsNavItem(
    private val onOpenAppSettings: () -> Unit,
) {
    /**
     * Because invoke is an operator, the row is drawn as item(scope) inside a lazy list item
     * block.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Only literals and the stored callback are passed, so the row keeps no state of its own.
        SettingsNavItem(
            icon = Icons.Default.SettingsApplications,
            title = "Приложение",
            subtitle = "Тема, сервер, лог, PIN",
            onClick = onOpenAppSettings,
        )
    }
}
