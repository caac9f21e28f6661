/*
 * A no-argument callback that launches a coroutine in the given scope to send one application's
 * new status, then reloads the organisation's list through load into the shared isLoading and
 * applications states.
 */
package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

internal class UpdateStatusAction(private val scope: CoroutineScope, private val app: ApplicationItem, private val status: String, private val orgId: String, private val isLoading: MutableState<Boolean>, private val applications: MutableState<List<ApplicationItem>>) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            // The list is reloaded only when the status update succeeded
            try { TransportManager.api.updateApplicationStatus(app.id, status) } catch (_: Exception) { return@launch }
            // An Exception thrown by the reload is ignored, so the callback reports nothing to its
            // caller.
            try {
                load(scope = scope, orgId = orgId, isLoading = isLoading, applications = applications)
            } catch (_: Exception) {
            }
        }
    }
}
