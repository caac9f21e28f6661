/*
 * Renders one row of a recovery-attempt list as a card: invoke looks up the attempt by index in
 * items and shows its status, an optional request time and an optional note. Attempts whose status
 * is exactly "pending" also get a Cancel button. The scope, context, orgId and the three
 * MutableState holders are not read here. They are passed unchanged to the KeyRecoveryCancelAction
 * built as that button's click handler, so the card and the action share the loading, disabled and
 * itemsState state.
 */
package ru.calneria.app.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Card for one recovery attempt in the key recovery list; pending attempts get an action button.
 */
internal class KeyRecoveryItemContent(
    private val items: List<RecoveryAttempt>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val orgId: String,
    private val loading: MutableState<Boolean>,
    private val disabled: MutableState<Boolean>,
    private val itemsState: MutableState<List<RecoveryAttempt>>
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // index must be within the bounds of items, or this lookup throws. items is the list
        // captured at construction, not itemsState's current value, so the caller must index that
        // same list.
        val attempt = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Row(
                Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the button leaves free, which
                // keeps the Cancel button at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        attempt.status,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    if (!attempt.requestedAt.isNullOrBlank()) {
                        // Keeps the first 16 characters and turns each 'T' into a space, so an
                        // ISO-style "YYYY-MM-DDThh:mm:ss" is shown as "YYYY-MM-DD hh:mm"; a
                        // shorter string is shown whole.
                        Text(
                            attempt.requestedAt.take(16).replace('T', ' '),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    if (!attempt.note.isNullOrBlank()) {
                        Text(
                            attempt.note,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // This is an exact, case-sensitive match, so any other status string gets no
                // button.
                if (attempt.status == "pending") {
                    TextButton(
                        onClick =
                        KeyRecoveryCancelAction(
                            scope,
                            attempt,
                            ctx,
                            orgId,
                            loading,
                            disabled,
                            itemsState
                        ),
                        content = { Text("Cancel") }
                    )
                }
            }
        }
    }
}
