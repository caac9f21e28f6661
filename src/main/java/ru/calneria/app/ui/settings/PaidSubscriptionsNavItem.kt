/*
 * Draws the paid-subscriptions row of the settings list from a stored navigation callback, which
 * SettingsNavItem receives as onClick every time the instance is invoked.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Платные подписки» на блоги.
 * По нажатию вызывает [onOpenPaidSubscriptions].
 */
class PaidSubscriptionsNavItem(
    private val onOpenPaidSubscriptions: () -> Unit,
) {
    /**
     * Invoked as a function from a lazy list item block, it emits one row.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Replacing the callback needs a new instance, because it is a private constructor value.
        SettingsNavItem(
            icon = Icons.Default.Star,
            title = "Платные подписки",
            subtitle = "Активные подписки на блоги и их отмена",
            onClick = onOpenPaidSubscriptions,
        )
    }
}
