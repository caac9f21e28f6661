/*
 * Label content showing the fixed password field caption with default styling.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PasswordLabel: @Composable () -> Unit = {
    Text("Пароль")
}
