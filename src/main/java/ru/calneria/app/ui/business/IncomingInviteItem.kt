/*
 * Renders one incoming organization invite as a card, looked up by index in a list. invoke takes
 * the invite from items and shows its organization name. Each optional field follows only when it
 * is not blank. The card ends with two equal-width buttons that both call onRespond with the same
 * invite, passing true from the filled button and false from the outlined one.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class IncomingInviteItem(
    private val items: List<IncomingInvite>,
    private val onRespond: (IncomingInvite, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(
        index: Int,
    ) {
        // index must lie within items, because an out-of-range value throws
        // IndexOutOfBoundsException. Callers should therefore pass indices taken from the size of
        // this same list.
        val inv = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(inv.orgName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // A blank field (empty or whitespace only) is skipped, so it never shows as a bare
                // label. A card can end up showing just the name and the buttons.
                if (inv.position.isNotBlank()) {
                    Text("Должность: ${inv.position}", style = MaterialTheme.typography.bodyMedium)
                }
                if (inv.department.isNotBlank()) {
                    Text("Отдел: ${inv.department}", style = MaterialTheme.typography.bodyMedium)
                }
                if (inv.inviterName.isNotBlank()) {
                    Text(
                        "От: ${inv.inviterName}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // createdAt is shown exactly as stored, with no parsing or formatting.
                if (inv.createdAt.isNotBlank()) {
                    Text(
                        inv.createdAt,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // weight(1f) on both buttons splits the row's width evenly, after the 8 dp gap
                    // from spacedBy.
                    Button(
                        onClick = { onRespond(inv, true) },
                        modifier = Modifier.weight(1f),
                        enabled = true,
                        content = { OrgInvitesScreenLambda4() },
                    )
                    OutlinedButton(
                        onClick = { onRespond(inv, false) },
                        modifier = Modifier.weight(1f),
                        enabled = true,
                        content = { OrgInvitesScreenLambda5() },
                    )
                }
            }
        }
    }
}
