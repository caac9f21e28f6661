/*
 * Renders the interests entry of the settings list; the constructor stores the navigation callback
 * and each invocation hands it to SettingsNavItem as onClick.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Interests
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Интересы».
 * По нажатию вызывает [onOpenInterests].
 */
class InterestsNavItem(
    private val onOpenInterests: () -> Unit,
) {
    /**
     * Calling the instance from a lazy list item block draws the row.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The minimum count in the subtitle is display text only; nothing here enforces it.
        SettingsNavItem(
            icon = Icons.Default.Interests,
            title = "Интересы",
            subtitle = "Темы ленты и рекомендаций (мин. 10)",
            onClick = onOpenInterests,
        )
    }
}
