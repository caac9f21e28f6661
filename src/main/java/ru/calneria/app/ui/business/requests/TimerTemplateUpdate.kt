/*
 * Builds a suspend action that saves name, pm, cm and rb to template t, then closes the edit state
 * and reloads the list for orgId; errors show a toast.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal fun timerTemplateUpdate(
    t: TimerTemplate,
    name: String,
    pm: Int,
    cm: Int,
    rb: Int?,
    context: Context,
    showEdit: MutableState<TimerTemplate?>,
    scope: CoroutineScope,
    orgId: String,
    loading: MutableState<Boolean>,
    items: MutableState<List<TimerTemplate>>,
): suspend () -> Unit = {
    try {
        // The last argument is true only when rb is null, e.g. rb = null sends null and true,
        // while rb = 5 sends 5 and false.
        TransportManager.api.reqTimerTemplatesUpdate(t.id, name, pm, cm, rb, rb == null)
        setTemplateEdit(showEdit, null)
        reloadTimerTemplates(scope, orgId, context, loading, items)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
