/*
 * Renders a text button that switches to a direct connection: it clears the active proxy in
 * ProxyManager, reloads the list and active id, and shows a snack.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.proxy.ProxyEntry
import ru.calneria.app.proxy.ProxyManager

internal class ProxySettingsButtonItem(
    private val scope: CoroutineScope,
    private val entries: MutableState<List<ProxyEntry>>,
    private val activeId: MutableState<String?>,
    private val snack: MutableState<String?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        TextButton(
            onClick = {
                scope.launch {
                    // Null means no proxy; refreshing afterwards makes entries and activeId
                    // reflect that change before the snack appears.
                    ProxyManager.setActive(null)
                    refreshProxies(entries, activeId)
                    setSnackMessage(snack, "Прямое подключение")
                }
            },
            modifier = Modifier.padding(16.dp),
            content = ProxySettingsComposables.directButtonContent
        )
    }
}
