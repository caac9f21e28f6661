/*
 * Renders the caption of the poll-creation button from a shared busy flag.
 */
package ru.calneria.app.ui.polls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PollCreateButtonLabel(busyState: MutableState<Boolean>) {
    // Reading busyState.value here recomposes the label whenever a submission starts or ends.
    Text(
        text = if (busyState.value) "Создание…" else "Создать опрос"
    )
}
