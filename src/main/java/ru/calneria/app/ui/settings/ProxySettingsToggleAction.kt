/*
 * Toggles a proxy inside a coroutine. Choosing an entry that is not active makes it active, and
 * choosing the active one clears the selection. After setActive, the entries and active-id states
 * go to refreshProxies, and a snackbar message reports which mode was requested. Exceptions are
 * caught and shown as an error message.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.proxy.ProxyEntry
import ru.calneria.app.proxy.ProxyManager

internal class ProxySettingsToggleAction(
    private val scope: CoroutineScope,
    private val p: ProxyEntry,
    private val activeIdState: MutableState<String?>,
    private val entriesState: MutableState<List<ProxyEntry>>,
    private val snackState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Clicking the active proxy switches back to a direct connection
                val s = if (proxySettingsActiveId(activeIdState) == p.id) null else p.id
                // For example, with active id "a", tapping entry "a" passes null and tapping "b"
                // passes "b".
                ProxyManager.setActive(s)
                refreshProxies(entriesState, activeIdState)
                // The message is chosen from s rather than from the refreshed state, so it reports
                // the request that was made.
                setSnackMessage(
                    snackState,
                    if (s == null) {
                        "Прямое подключение"
                    } else {
                        "Прокси включён"
                    },
                )
            } catch (e: Exception) {
                setSnackMessage(snackState, "Ошибка: ${e.message}")
            }
        }
    }
}
