/*
 * Sends a moderation action and reason through the transport API, shows the outcome in a toast and
 * reloads the moderation list.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal suspend fun moderateAndReload(
    orgId: String,
    action: String,
    reason: String,
    context: Context,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    orgs: MutableState<List<OrgModerationItem>>
) {
    try {
        val api = TransportManager.api
        api.moderateOrg(orgId, action, reason)
        Toast.makeText(context, "Действие выполнено", Toast.LENGTH_SHORT).show()
        // Reached only if moderateOrg did not throw; an exception from it or from this reload ends
        // in the error toast below.
        loadModerations(scope, context, isLoading, orgs)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
