/*
 * Title text that adds the invite count in parentheses when the list is not empty; for example,
 * three invites give the label followed by (3).
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IncomingTitle(
    private val incomingState: MutableState<List<IncomingInvite>>,
) {
    @Composable
    operator fun invoke() {
        // Reading value during composition makes this title recompose whenever the list in the
        // state changes.
        val incoming = incomingState.value
        Text(
            if (incoming.isNotEmpty()) "Входящие (${incoming.size})" else "Входящие"
        )
    }
}
