package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits button content slots. Each label is a single shared instance.
 */
internal val showCommentsLabel: @Composable (RowScope.() -> Unit) = { Text("Показать комментарии") }

internal val retryCommentsLabel: @Composable (RowScope.() -> Unit) = { Text("Повторить") }
