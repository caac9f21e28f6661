/*
 * Shows a placeholder for sections that exist only in the desktop client. It is a Scaffold that
 * hosts CalneriaEmptyState with fixed Russian texts and an action label.
 */
package ru.calneria.app.ui.stubs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Заглушка для разделов, которые доступны только в десктоп-версии.
@Composable
fun DesktopOnlyScreen() {
    Scaffold {
        // Applies the Scaffold content padding (it) so the empty state stays inside the insets
        // that Scaffold reports.
        CalneriaEmptyState(
            title = "Открыто на другом устройстве",
            message = "Источник правды сейчас на ПК — автор меняет политику там. " +
                "Посмотреть эту политику или изменить границы можно в Веб-клиенте • Консоль.",
            actionText = "Открыть Веб-клиент",
            modifier = Modifier.padding(it),
        )
    }
}
