/*
 * Lays out one outgoing invite as a padded, top-aligned stack of text lines. The organisation name
 * comes first as a heading. Below it come the target, an optional position, a status label and an
 * optional creation time.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.OutgoingInviteCard(
    invite: OutgoingInvite,
) {
    // A new Column is created inside the caller's ColumnScope, so the 16 dp padding surrounds only
    // this invite's lines.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = invite.orgName,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The target line is always shown, even when targetName is empty.
        Text(
            text = "\u041A\u043E\u043C\u0443: " + invite.targetName,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Empty or whitespace-only positions drop the whole line, including its prefix.
        if (!invite.position.isBlank()) {
            Text(
                text = "\u0414\u043E\u043B\u0436\u043D\u043E\u0441\u0442\u044C: " + invite.position,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Only the three known status codes map to fixed labels. Any other value, such as
        // "revoked", appears raw after the prefix.
        Text(
            text = "\u0421\u0442\u0430\u0442\u0443\u0441: " + when (invite.status) {
                "accepted" -> "\u041F\u0440\u0438\u043D\u044F\u0442\u043E"
                "declined" -> "\u041E\u0442\u043A\u043B\u043E\u043D\u0435\u043D\u043E"
                "pending" -> "\u041E\u0436\u0438\u0434\u0430\u0435\u0442 \u043E\u0442\u0432\u0435\u0442\u0430"
                else -> invite.status
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // createdAt is shown exactly as stored, with no parsing, and a blank value hides the line.
        if (!invite.createdAt.isBlank()) {
            Text(
                text = invite.createdAt,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
