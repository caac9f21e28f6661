/*
 * Builds a suspend action that creates a timer template for orgId from name, pm, cm and rb, then
 * hides the create form and reloads the template list.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal fun timerTemplateCreate(
    orgId: String,
    name: String,
    pm: Int,
    cm: Int,
    rb: Int?,
    context: Context,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    items: MutableState<List<TimerTemplate>>,
): suspend () -> Unit = {
    try {
        TransportManager.api.reqTimerTemplatesCreate(orgId, name, pm, cm, rb)
        // Runs only if the create call did not throw, so a failed create keeps the form open and
        // shows an error toast.
        setTemplateCreateShown(showCreate, false)
        reloadTimerTemplates(scope, orgId, context, loading, items)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
