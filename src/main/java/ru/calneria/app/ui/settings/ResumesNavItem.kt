/*
 * Binds the resumes settings row to a caller-supplied navigation callback and emits it through
 * SettingsNavItem when the instance is invoked in composition.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Мои резюме».
 * По нажатию вызывает [onOpenResumes].
 */
class ResumesNavItem(
    private val onOpenResumes: () -> Unit,
) {
    /**
     * Composable operator, so the list calls the object directly with its item scope.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The callback is forwarded as onClick as is; the other arguments are fixed.
        SettingsNavItem(
            icon = Icons.Default.Description,
            title = "Мои резюме",
            subtitle = "Бизнес-модуль",
            onClick = onOpenResumes,
        )
    }
}
