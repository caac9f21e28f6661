/*
 * Shows a toggle for swiping between folders. Flipping it sends the new value to the server along
 * with the current strip width and name flag, then reloads the settings.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FolderSettings
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.settings.SettingsToggleRow as ToggleRow

@Composable
internal fun SwipeBetweenItem(settings: State<FolderSettings>, scope: CoroutineScope) {
    // Reading the state during composition makes the toggle redraw whenever the settings change.
    val swipeBetween = settings.value.swipeBetween
    ToggleRow(
        title = "Свайп между папками",
        subtitle = "Влево/вправо в списке чатов",
        checked = swipeBetween,
        onCheckedChange = { value ->
            scope.launch {
                // Failures are ignored; settings are reloaded either way
                runCatching { TransportManager.api.setUserFolderSettings(settings.value.stripWidth, settings.value.showNames, value) }
                // Runs in the same coroutine, so the reload starts only after the request has
                // finished or failed.
                FoldersRepository.reloadSettings()
            }
        }
    )
}
