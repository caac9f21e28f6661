/*
 * Keeps the callback for the interactions settings screen and, when invoked, emits a single
 * SettingsNavItem row whose click handler is that callback.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Взаимодействия».
 * По нажатию вызывает [onOpenInteractions].
 */
class InteractionsNavItem(
    private val onOpenInteractions: () -> Unit,
) {
    /**
     * The receiver-like LazyItemScope argument restricts use to lazy list item content.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The subtitle lists the sections behind this entry; changing it alters only the displayed
        // text, not the navigation.
        SettingsNavItem(
            icon = Icons.Default.Forum,
            title = "Взаимодействия",
            subtitle = "ЛС, упоминания, чёрный список, метки контента",
            onClick = onOpenInteractions,
        )
    }
}
