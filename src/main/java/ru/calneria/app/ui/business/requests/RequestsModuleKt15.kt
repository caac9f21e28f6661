/*
 * Draws the auto-mirrored Send icon described as "Отправить", so it points the other way in
 * right-to-left layouts.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object RequestsModuleKt15 {
    @Composable
    operator fun invoke() {
        Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
    }
}
