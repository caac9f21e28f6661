/*
 * Renders the vanity-name text field followed by a 12 dp spacer, storing edits in string state
 * owned by the caller. The vanityEnabled flag is fixed when the object is built. It decides
 * whether the field can be edited and which placeholder and help text appear.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Vanity name field. Disabled unless vanity names are allowed for the chat.
 */
internal class VanityItem(
    private val vanityEnabled: Boolean,
    private val vanityState: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        var vanity by vanityState
        OutlinedTextField(
            value = vanity,
            onValueChange = { next ->
                if (next.length <= 32) {
                    vanity = next
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = vanityEnabled,
            label = ComposableSingletonsCreateInviteLinkDialogKt.lambda_4,
            placeholder = {
                Text(
                    if (vanityEnabled) {
                        "например: team-2026"
                    } else {
                        "недоступно"
                    },
                )
            },
            supportingText = {
                Text(
                    text = if (vanityEnabled) {
                        "Латиница и цифры. Войдёт в URL: invite.example/i/@<vanity>"
                    } else {
                        "Vanity-имена доступны только для публичных чатов без модерации."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            singleLine = true,
        )

        // Adds a vertical gap below the field within the same list item.
        Spacer(modifier = Modifier.height(12.dp))
    }
}
