/*
 * Wraps the contacts row of the settings list together with its navigation callback, so the list
 * can render it by calling the object with the current item scope.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Контакты».
 * По нажатию вызывает [onOpenContacts].
 */
class ContactsNavItem(
    private val onOpenContacts: () -> Unit,
) {
    /**
     * Composable operator, drawn by calling the instance directly.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Shares the Group icon with ContactGroupsNavItem; only the texts and the callback set the
        // two rows apart.
        SettingsNavItem(
            icon = Icons.Default.Group,
            title = "Контакты",
            subtitle = "Список и фильтр по группам",
            onClick = onOpenContacts,
        )
    }
}
