/*
 * Keeps two composable lambdas as single shared instances: a «Далее» label for a button's row
 * content and a back-arrow icon described as «Назад».
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PlainTextModeScreenSingletons {
    val lambda9: @Composable RowScope.() -> Unit = { Text("Далее") }
    val lambda_2: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
}
