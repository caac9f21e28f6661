/*
 * A text version of the exit control: a tap launches a coroutine in the given scope that ends the
 * overview on the server, then calls onExit.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

@Composable
internal fun RowScope.OverviewMainScreenExitTextButton(
    scope: kotlinx.coroutines.CoroutineScope,
    onExit: () -> Unit,
) {
    TextButton(onClick = {
        scope.launch {
            // Because runCatching catches the failure, an error in overviewEnd never stops onExit
            // from running.
            runCatching { TransportManager.api.overviewEnd(null) }
            onExit()
        }
    }) { Text("Завершить") }
}
