/*
 * Ties the contact-groups settings row to a navigation callback from the caller, which is passed
 * to SettingsNavItem as the click handler each time the instance is invoked.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Группы контактов».
 * По нажатию вызывает [onOpenContactGroups].
 */
class ContactGroupsNavItem(
    private val onOpenContactGroups: () -> Unit,
) {
    /**
     * Each call emits exactly one row into the current composition.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Uses the same Group icon as ContactsNavItem, so the two rows differ only by their title
        // and subtitle text.
        SettingsNavItem(
            icon = Icons.Default.Group,
            title = "Группы контактов",
            subtitle = "Семья, Работа и другие",
            onClick = onOpenContactGroups,
        )
    }
}
