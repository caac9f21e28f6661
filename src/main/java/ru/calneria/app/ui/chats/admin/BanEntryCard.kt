/*
 * Renders one ban as a card: a name, when the ban ends, the optional ban time and reason, then an
 * unban button. The button's click goes through UnbanClickHandler to vm.unban, and the outcome is
 * shown in the snackbar.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.BanEntry

@Composable
internal fun ColumnScope.BanEntryCard(
    ban: BanEntry,
    vm: SanctionsListViewModel,
    scope: CoroutineScope,
    snackbarHost: SnackbarHostState,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        // Falls back to the first 8 characters of userId only when displayName is null, so a blank
        // displayName is shown as it is.
        Text(
            ban.displayName ?: ban.userId.take(8),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        // A null or blank bannedUntil shows the permanent-ban text, so "" and "  " read the same
        // as null.
        Text(
            "До: ${ban.bannedUntil?.takeIf { it.isNotBlank() } ?: "навсегда"}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!ban.bannedAt.isNullOrBlank()) {
            Text(
                "Забанен: ${ban.bannedAt}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The Spacer is inside this check, so a missing reason leaves no extra 4.dp gap.
        if (!ban.reason.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("Причина: ${ban.reason}", style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The handler is rebuilt on each recomposition and captures this card's ban, so a
            // click unbans this entry's userId.
            val onUnban = UnbanClickHandler(ban, vm, scope, snackbarHost)
            TextButton(onClick = onUnban) { Text("Разбанить") }
        }
    }
}
