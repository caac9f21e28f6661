/*
 * Shows the fixed "Назначить исполнителя" text through the invoke operator.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RequestsModuleKt16 {
    @Composable
    operator fun invoke() {
        Text("Назначить исполнителя")
    }
}
