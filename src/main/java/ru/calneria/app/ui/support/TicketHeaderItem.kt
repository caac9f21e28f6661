/*
 * Lazy-list item that renders TicketHeader for the given ticket; the item scope serves only as the
 * receiver.
 */
package ru.calneria.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.calneria.app.data.api.SupportTicketModel

@Composable
private fun LazyItemScope.TicketHeaderItem(t: SupportTicketModel) = TicketHeader(t)
