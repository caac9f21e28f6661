/*
 * Shows the fixed "Заявки" text, called as a function through invoke.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RequestsModuleKt1 {
    @Composable
    operator fun invoke() {
        Text("Заявки")
    }
}
