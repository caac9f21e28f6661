/*
 * Row content that shows a StageBadge, derived from the current ticket through ticketStage, only
 * while the ticket is non-null; the 8 dp spacer after it is always added.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.calneria.app.data.api.SupportTicketModel

@Composable
private fun RowScope.TicketBadgeContent(ticket: MutableState<SupportTicketModel?>) {
    ticket.value?.let {
        StageBadge(ticketStage(it))
    }
    Spacer(Modifier.width(8.dp))
}
