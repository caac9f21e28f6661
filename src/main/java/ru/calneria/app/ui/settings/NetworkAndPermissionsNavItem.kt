/*
 * Renders the network and permissions entry of the settings list, with the callback fixed at
 * construction and forwarded to SettingsNavItem as the click handler on each invocation.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Сеть и разрешения».
 * По нажатию вызывает [onOpenNetworkAndPermissions].
 */
class NetworkAndPermissionsNavItem(
    private val onOpenNetworkAndPermissions: () -> Unit,
) {
    /**
     * Must run inside composition, called with the current lazy item scope.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Only onClick comes from outside; icon, title and subtitle are constant literals.
        SettingsNavItem(
            icon = Icons.Default.Public,
            title = "Сеть и разрешения",
            subtitle = "Автозапуск, фон, прокси",
            onClick = onOpenNetworkAndPermissions,
        )
    }
}
