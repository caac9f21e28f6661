/*
 * Renders the calls and notifications entry of the settings list, where the constructor captures
 * the navigation callback once and every later composition reuses that same reference.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Звонки и уведомления».
 * По нажатию вызывает [onOpenCallsAndNotifications].
 */
class CallsAndNotificationsNavItem(
    private val onOpenCallsAndNotifications: () -> Unit,
) {
    /**
     * The LazyItemScope argument means callers need a lazy list item receiver at hand, as inside
     * item { } or items { }.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Icon, title and subtitle are fixed, so instances differ only in onClick.
        SettingsNavItem(
            icon = Icons.Default.Phone,
            title = "Звонки и уведомления",
            subtitle = "Качество, звук, push-уведомления",
            onClick = onOpenCallsAndNotifications,
        )
    }
}
