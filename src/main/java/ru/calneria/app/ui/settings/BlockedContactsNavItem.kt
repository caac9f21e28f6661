/*
 * Holds the callback for the blocked-contacts screen and, when invoked, emits one fixed settings
 * row through SettingsNavItem with that callback as its click handler.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Заблокированные контакты».
 * По нажатию вызывает [onOpenBlockedContacts].
 */
class BlockedContactsNavItem(
    private val onOpenBlockedContacts: () -> Unit,
) {
    /**
     * As a composable, this can be called only from other composable code, such as a lazy list
     * item lambda.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The callback goes in as onClick unchanged, with no wrapping.
        SettingsNavItem(
            icon = Icons.Default.Block,
            title = "Заблокированные контакты",
            subtitle = "Список и разблокировка",
            onClick = onOpenBlockedContacts,
        )
    }
}
