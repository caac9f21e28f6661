package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same wording as ViewerSaveIcon's contentDescription, but the two strings are independent.
 */
val MenuSaveText: @Composable () -> Unit = {
    Text("Сохранить")
}
