/*
 * Renders one mute entry as a card inside a lazy list. The entry list, view model, coroutine scope
 * and snackbar host are fixed at construction. Each call to invoke looks up the entry by index and
 * lays out the name, the expiry, the optional mute time and reason, and a right-aligned button.
 * The view model, scope and snackbar host are only passed on to that button's click handler.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.MuteEntry

/** Card for one entry of the mutes list, with a button that lifts the mute. */
class MutesListItemContent(
    private val items: List<MuteEntry>,
    private val vm: SanctionsListViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        // items.get(index) throws IndexOutOfBoundsException for an index outside the list, so the
        // caller's item count must come from this same list.
        val e = items.get(index)
        Card(shape = RoundedCornerShape(12.dp)) {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                // Without a display name, the first eight characters of userId are shown. A
                // shorter id is shown whole, so "abc" stays "abc".
                Text(
                    text = e.displayName ?: e.userId.take(8),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                // A missing or blank expiry means the mute is permanent
                Text(
                    text = "До: " + (e.expiresAt?.takeIf { value -> value.isNotBlank() } ?: "бессрочно"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Unlike the expiry line, the mute-time row is left out entirely when the value is
                // null or blank, instead of showing a placeholder.
                if (!e.mutedAt.isNullOrBlank()) {
                    Text(
                        text = "Заглушён: " + e.mutedAt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The spacer sits inside this check, so no extra gap is left when there is no
                // reason.
                if (!e.reason.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Причина: " + e.reason,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The row fills the card width, and Arrangement.End pushes the single button to
                // its right edge.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // A new UnmuteAction is built on every recomposition, bound to this entry and
                    // the shared view model, scope and snackbar host. It serves as the click
                    // handler.
                    TextButton(onClick = UnmuteAction(e, vm, scope, snackbarHost)) {
                        Text("Снять")
                    }
                }
            }
        }
    }
}
