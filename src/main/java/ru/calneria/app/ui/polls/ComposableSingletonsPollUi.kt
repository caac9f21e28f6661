/*
 * Defines eight fixed composable pieces as top-level values. Five take a RowScope receiver and fit
 * row-based content slots. Three take no receiver: two text labels and a close icon. Callers pass
 * these shared instances in instead of building new lambdas.
 */
package ru.calneria.app.ui.polls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val lambda1: @Composable RowScope.() -> Unit = { Text("Голосовать") }

internal val lambda2: @Composable RowScope.() -> Unit = { Text("Отменить голос") }

internal val lambda3: @Composable RowScope.() -> Unit = { Text("Закрыть") }

internal val lambda4: @Composable RowScope.() -> Unit = { Text("Удалить") }

internal val lambda5: @Composable () -> Unit = { Text("Вопрос") }

/**
 * This icon gets a content description, so accessibility services can announce it.
 */
internal val lambda6: @Composable () -> Unit =
    { Icon(Icons.Default.Close, contentDescription = "удалить") }

/**
 * The Add icon has no description because the text beside it names the action, and the 4 dp spacer
 * separates the two.
 */
internal val lambda7: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(4.dp))
        Text("Добавить вариант")
    }

internal val lambda8: @Composable () -> Unit = { Text("Максимум ответов") }
