/*
 * Cancel label whose RowScope receiver lets it fill a Material3 button content slot.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ChatScreenLambda17: @Composable RowScope.() -> Unit = {
    Text("Отменить")
}
