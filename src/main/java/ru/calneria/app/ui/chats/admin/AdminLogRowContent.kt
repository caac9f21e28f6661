/*
 * Renders the detail block for one admin log entry: a divider, then the entry's payload, then a
 * revert control. The payload appears as a before/after pair when it is a JSON object holding both
 * old_text and new_text. Any other non-null payload appears as raw text, and a null payload shows
 * nothing. The revert area shows a button with the minutes left when the caller allows reverting.
 * Otherwise it shows an expiry label for actions that AdminLogTemplates marks reversible.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.AdminLogEntry

/**
 * Being an extension on AnimatedVisibilityScope, this can only be called from inside
 * AnimatedVisibility content. Only the caller decides whether reverting is allowed, through
 * canRevert and onRevert.
 */
@Composable
internal fun AnimatedVisibilityScope.AdminLogRowContent(
    entry: AdminLogEntry,
    canRevert: Boolean,
    onRevert: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(top = 8.dp),
    ) {
        // The divider and the 8 dp gap separate this block from whatever the caller draws above
        // it.
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))

        // Payload (old_text / new_text diff)
        val entryPayload = entry.payload
        // The safe cast gives null for any payload that is not a JSON object, and contentOrNull
        // gives null for a JSON null value, so both cases leave the text null.
        val oldText = (entryPayload as? JsonObject)
            ?.get("old_text")?.jsonPrimitive?.contentOrNull
        val newText = (entryPayload as? JsonObject)
            ?.get("new_text")?.jsonPrimitive?.contentOrNull
        // Both keys are needed for the diff view: {"old_text":"a","new_text":"b"} shows the pair,
        // while {"old_text":"a"} falls through to the raw branch and shows the whole object.
        when {
            oldText != null && newText != null -> {
                Text(
                    text = "Было:",
                    style = MaterialTheme.typography.labelMedium,
                )
                // Old and new values use identical full-width rounded boxes, so the pair lines up
                // one above the other.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    Text(
                        text = oldText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(8.dp),
                    )
                }
                Text(
                    text = "Стало:",
                    style = MaterialTheme.typography.labelMedium,
                )
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                ) {
                    Text(
                        text = newText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(8.dp),
                    )
                }
            }
            // Anything non-null that is not a complete pair is shown as its toString() text. A
            // null payload renders nothing, and the column moves straight on to the revert row.
            entryPayload != null -> {
                val payloadText = entryPayload.toString()
                Text(
                    text = payloadText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // When canRevert is false and the action is not reversible, this row stays empty, but the
        // spacer above still adds its 8 dp.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // canRevert is taken as given and no time check happens here. If it is false, the
            // expiry label appears for any reversible action, whatever reason the caller had for
            // refusing.
            if (canRevert) {
                // Derived from createdAt each time this branch composes. It only feeds the label,
                // and the click calls onRevert unchanged.
                val minsLeft = minutesUntilRevertExpires(entry.createdAt)
                TextButton(onClick = onRevert) {
                    // The icon has no content description, so the button's accessible label comes
                    // from the text next to it.
                    Icon(
                        Icons.AutoMirrored.Filled.Undo,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(4.dp))
                    // With minsLeft of 3 the button reads "Откатить (ещё 3 мин.)". The number is
                    // inserted exactly as returned.
                    Text("Откатить (ещё $minsLeft мин.)")
                }
            } else if (AdminLogTemplates.isReversible(entry.action)) {
                // Reversible, но окно отката уже прошло — лаконичный маркер «поздно».
                Text(
                    text = "Окно отката истекло",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
