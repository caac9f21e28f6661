/*
 * Renders one row of a lazy invite list: the invite at the given index is wrapped in a full-width,
 * rounded card with side and vertical spacing, and OutgoingInviteCard draws its content.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OutgoingListItem(private val items: List<OutgoingInvite>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val invite = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            shape = RoundedCornerShape(12.dp),
        ) { OutgoingInviteCard(invite) }
    }
}
