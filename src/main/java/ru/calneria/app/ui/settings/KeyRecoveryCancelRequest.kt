/*
 * Asks the server to withdraw one recovery attempt by its id, shows the outcome in a toast and
 * refreshes the list only on success; exceptions are caught and shown, not thrown.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

/** Отозвать свою поданную заявку. */
internal suspend fun keyRecoveryCancelRequest(
    attempt: RecoveryAttempt,
    ctx: Context,
    scope: CoroutineScope,
    orgId: String,
    loading: MutableState<Boolean>,
    disabled: MutableState<Boolean>,
    items: MutableState<List<RecoveryAttempt>>,
) {
    try {
        TransportManager.api.keyRecoveryCancel(attempt.attemptId)
        Toast.makeText(ctx, "Отозвано", Toast.LENGTH_SHORT).show()
        // Reloading only after a successful cancel makes the list show the server's new state.
        reloadKeyRecovery(scope, orgId, ctx, loading, disabled, items)
    } catch (e: Exception) {
        // An exception from the cancel call or the reload lands here, and the list is not
        // refreshed.
        Toast.makeText(ctx, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
