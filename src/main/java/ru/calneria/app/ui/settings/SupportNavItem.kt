/*
 * Renders the support entry of the settings list, keeping the navigation callback from the
 * constructor and passing it to SettingsNavItem as onClick on every invocation.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Поддержка».
 * По нажатию вызывает [onOpenSupport].
 */
class SupportNavItem(
    private val onOpenSupport: () -> Unit,
) {
    /**
     * Callable only from composable code, for example inside a lazy list item lambda.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Title, subtitle and icon are constants, so only the callback distinguishes instances.
        SettingsNavItem(
            icon = Icons.Default.SupportAgent,
            title = "Поддержка",
            subtitle = "Мои обращения, жалобы и запросы",
            onClick = onOpenSupport,
        )
    }
}
