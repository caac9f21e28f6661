/*
 * Shows the fixed "Сообщение" label through the invoke operator.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RequestsModuleKt14 {
    @Composable
    operator fun invoke() {
        Text("Сообщение")
    }
}
