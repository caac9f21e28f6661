/*
 * Click handler that deletes template t in a coroutine launched in scope, then reloads the list
 * for orgId into loading and items.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

internal class TimerTemplateDeleteAction(
    private val scope: CoroutineScope,
    private val t: TimerTemplate,
    private val context: Context,
    private val orgId: String,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<TimerTemplate>>,
) : () -> Unit {
    override fun invoke() {
        // invoke is not suspending, so the request runs in a launched coroutine and the click
        // returns at once.
        scope.launch {
            try {
                TransportManager.api.reqTimerTemplatesDelete(t.id)
                reloadTimerTemplates(scope, orgId, context, loading, items)
            } catch (e: Exception) {
                // On failure the list is not reloaded and only the error message is shown.
                Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
