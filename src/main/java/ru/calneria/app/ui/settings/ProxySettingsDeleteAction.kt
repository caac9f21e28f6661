/*
 * Deletes one proxy entry inside a coroutine started on the given scope. It then hands the entries
 * and active-id states to refreshProxies and posts a snackbar message. Any Exception from these
 * steps is caught and shown as an error message instead.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.proxy.ProxyEntry
import ru.calneria.app.proxy.ProxyManager

internal class ProxySettingsDeleteAction(
    private val scope: CoroutineScope,
    private val p: ProxyEntry,
    private val entriesState: MutableState<List<ProxyEntry>>,
    private val activeIdState: MutableState<String?>,
    private val snackState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the removal to finish.
        scope.launch {
            try {
                ProxyManager.remove(p.id)
                refreshProxies(entriesState, activeIdState)
                setSnackMessage(snackState, "Удалён")
            } catch (e: Exception) {
                // When the message is null, the exception's simple class name is shown instead.
                setSnackMessage(snackState, "Ошибка: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }
}
