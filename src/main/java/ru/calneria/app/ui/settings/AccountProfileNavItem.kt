package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Аккаунт и Профиль»: никнейм, ФИО, аватар, дата рождения.
 * По нажатию вызывает [onOpenAccountProfile].
 */
class AccountProfileNavItem(
    private val onOpenAccountProfile: () -> Unit,
) {
    /**
     * Operator form lets the instance be called like a composable function, but only where a
     * LazyItemScope value is at hand.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        SettingsNavItem(
            icon = Icons.Default.Person,
            title = "Аккаунт и Профиль",
            subtitle = "Никнейм, ФИО, аватар, дата рождения",
            onClick = onOpenAccountProfile,
        )
    }
}
