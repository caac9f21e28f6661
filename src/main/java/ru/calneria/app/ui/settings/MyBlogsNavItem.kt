/*
 * Provides the "Мои блоги" settings row, capturing a navigation callback once and passing it
 * through to SettingsNavItem whenever the object is invoked during composition.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.runtime.Composable

/**
 * Пункт настроек «Мои блоги».
 * По нажатию вызывает [onOpenMyBlogs].
 */
class MyBlogsNavItem(
    private val onOpenMyBlogs: () -> Unit,
) {
    /**
     * Operator invoke makes the instance callable like a composable function.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // The AutoMirrored icon variant is flipped by the Material icons library in right-to-left
        // layouts, unlike the Default icons in sibling rows.
        SettingsNavItem(
            icon = Icons.AutoMirrored.Filled.MenuBook,
            title = "Мои блоги",
            subtitle = "Создание и настройка собственных блогов",
            onClick = onOpenMyBlogs,
        )
    }
}
