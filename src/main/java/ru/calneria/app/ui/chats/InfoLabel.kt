/*
 * Label content showing the fixed heading text "Информация" with default styling.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val InfoLabel: @Composable () -> Unit = {
    Text("Информация")
}
