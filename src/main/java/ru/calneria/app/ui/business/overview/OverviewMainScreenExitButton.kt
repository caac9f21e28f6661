/*
 * A close icon button whose tap launches a coroutine in the caller's scope, asks the server to end
 * the overview session, then calls onExit.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

@Composable
internal fun OverviewMainScreenExitButton(
    scope: kotlinx.coroutines.CoroutineScope,
    onExit: () -> Unit,
) {
    IconButton(onClick = {
        scope.launch {
            // runCatching swallows any failure of overviewEnd, so onExit still runs and the user
            // leaves the screen even when the request throws.
            runCatching { TransportManager.api.overviewEnd(null) }
            onExit()
        }
    }) { Icon(Icons.Default.Close, "Завершить") }
}
