/*
 * Dialog question asking whether to delete for oneself or for everyone.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val DeleteMessageQuestionText: @Composable () -> Unit = {
    Text("Удалить только у себя или у всех?")
}
