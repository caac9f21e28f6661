/*
 * OK label supplied as RowScope content for a Material3 button slot.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val OkButtonText: @Composable RowScope.() -> Unit = {
    Text("ОК")
}
