/*
 * Shows two navigation rows, one for proxy settings and one for background permissions. The proxy
 * row's subtitle names the active proxy, or shows direct connection when there is none.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.calneria.app.proxy.ProxyManager

/** Сеть и разрешения: прокси и разрешения на автозапуск и работу в фоне. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NetworkAndPermissionsScreen(
    onBackClick: () -> Unit,
    onOpenProxySettings: () -> Unit = {},
    onOpenPermissions: () -> Unit = {},
) {
    // Read once when the screen is first composed, so a proxy changed elsewhere appears here only
    // when the screen is composed again. A null value, meaning no active proxy, shows "Прямое
    // подключение".
    val activeProxy = remember { ProxyManager.active()?.name }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Сеть и разрешения") }, navigationIcon = { BackButtonContent(onBackClick) }) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            SettingsNavItem(Icons.Default.VpnLock, "Прокси", activeProxy ?: "Прямое подключение", onOpenProxySettings)
            SettingsNavItem(Icons.Default.BatteryAlert, "Автозапуск и фон", "Уведомления, батарея, автозапуск", onOpenPermissions)
        }
    }
}
