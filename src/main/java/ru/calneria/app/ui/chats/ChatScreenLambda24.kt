/*
 * Cancel label for a button's RowScope content slot, identical to ChatScreenLambda17.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ChatScreenLambda24: @Composable RowScope.() -> Unit = {
    Text("Отменить")
}
