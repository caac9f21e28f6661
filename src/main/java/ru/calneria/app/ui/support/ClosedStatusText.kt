/*
 * Shows one of two fixed Russian labels, chosen by whether the ticket is closed.
 */
package ru.calneria.app.ui.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ClosedStatusText(closed: Boolean) {
    Text(if (closed) "Тикет закрыт" else "Сообщение поддержке…")
}
