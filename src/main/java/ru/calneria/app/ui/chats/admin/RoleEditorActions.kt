/*
 * Draws the role editor's save button, which asks the view model to save and reacts to the
 * reported outcome. On success it shows a confirmation snackbar and navigates back. On failure it
 * shows the returned message and stays on the screen. The button is disabled while saving is true,
 * so a second save cannot start mid-request.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RoleEditorActions(
    private val saving: State<Boolean>,
    private val vm: RoleEditorViewModel,
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = {
                // The callback gets an error message, or null when saving succeeded
                vm.save { message ->
                    if (message == null) {
                        // The snackbar is launched in scope so that onBack runs at once instead of
                        // waiting for the suspending showSnackbar to return.
                        scope.launch { snackbarHost.showSnackbar("Сохранено") }
                        onBack()
                    } else {
                        scope.launch { snackbarHost.showSnackbar(message) }
                    }
                }
            },
            enabled = !saving.value,
        ) {
            Icon(Icons.Filled.Check, "Сохранить")
        }
    }
}
