/*
 * Asks the API to dismiss a service hint by message id, in a coroutine on the given scope, so
 * invoke returns at once.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints

/** Best-effort: failures are only logged. */
internal class DismissServiceHintCallback(
    private val scope: CoroutineScope
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        scope.launch {
            try {
                // This runs inside launch, so an exception here never reaches the caller of
                // invoke.
                ApiEndpoints.dismissServiceHint(messageId)
            } catch (t: Throwable) {
                Log.w("ChatScreen", "dismiss_service_hint failed", t)
            }
        }
    }
}
