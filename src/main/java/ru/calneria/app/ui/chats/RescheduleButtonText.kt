/*
 * Button label for changing a scheduled time, supplied as RowScope content for buttons.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val RescheduleButtonText: @Composable RowScope.() -> Unit = {
    Text("Изменить время")
}
