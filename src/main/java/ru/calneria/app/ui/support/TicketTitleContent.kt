/*
 * Shows the ticket's category label from SupportCategories, or the fixed fallback "Обращение"
 * while the ticket state is null, limited to one line.
 */
package ru.calneria.app.ui.support

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.SupportTicketModel

@Composable
private fun TicketTitleContent(ticket: MutableState<SupportTicketModel?>) {
    val t = ticket.value
    Text(t?.let { SupportCategories.label(it.category) } ?: "Обращение", maxLines = 1)
}
