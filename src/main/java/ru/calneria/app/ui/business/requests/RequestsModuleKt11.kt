/*
 * Renders a fixed status notice with 8 dp padding on every side. It says the executor reported
 * completion and is waiting for confirmation from an authorized person.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object RequestsModuleKt11 {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = "Исполнитель сообщил о выполнении. Ждёт подтверждения уполномоченного.",
            modifier = Modifier.padding(8.dp)
        )
    }
}
