/*
 * Holds three fixed composable text labels as top-level RowScope lambdas, so row-based content
 * slots reuse the same instances.
 */
package ru.calneria.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val lambda1: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val lambda2: @Composable RowScope.() -> Unit = { Text("Пропустить") }

internal val lambda3: @Composable RowScope.() -> Unit = { Text("Обновить статус") }
