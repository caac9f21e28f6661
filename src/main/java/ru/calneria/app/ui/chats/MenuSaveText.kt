package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same wording as ChatScreenLambda26's contentDescription, but the two strings are independent.
 */
val ChatScreenLambda32: @Composable () -> Unit = {
    Text("Сохранить")
}
