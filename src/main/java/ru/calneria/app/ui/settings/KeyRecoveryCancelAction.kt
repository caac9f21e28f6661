/*
 * Wraps the cancelling of one recovery attempt as a no-argument function, so it can be passed as a
 * click callback.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Запускает отзыв заявки в [scope]. */
internal class KeyRecoveryCancelAction(
    private val scope: CoroutineScope,
    private val attempt: RecoveryAttempt,
    private val ctx: Context,
    private val orgId: String,
    private val loading: MutableState<Boolean>,
    private val disabled: MutableState<Boolean>,
    private val items: MutableState<List<RecoveryAttempt>>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once while the request runs in scope, so each call launches its own separate
        // request.
        scope.launch { keyRecoveryCancelRequest(attempt, ctx, scope, orgId, loading, disabled, items) }
    }
}
