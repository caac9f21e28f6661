/*
 * Builds the application settings screen as a single lazy list: a theme row, a server address row,
 * a logging toggle, a security section and four navigation rows. Mutable state for these rows is
 * created here and handed to row helpers, while every navigation action goes out through the
 * caller's callbacks, most of which default to no-ops. A flag given to the theme row opens an
 * informational dialog that is composed after the Scaffold, so it appears over the list.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.util.DebugLog

/** Настройки приложения: тема, адрес сервера, лог, PIN и ссылки на приватность, уведомления, устройства. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSettingsScreen(
    onBackClick: () -> Unit,
    onOpenInteractionsSettings: () -> Unit,
    onOpenProfilePin: () -> Unit = {},
    onOpenProfilePrivacy: () -> Unit = {},
    onOpenNotificationSettings: () -> Unit = {},
    onOpenConnectedDevices: () -> Unit = {},
) {
    val context = LocalContext.current
    // Set to true from the theme row; both dismissing the dialog and pressing its close button
    // reset it, which removes the dialog.
    val showLightStub = remember { mutableStateOf(false) }
    val editingServer = remember { mutableStateOf(false) }
    // Seeded once from ApiClient.getServerUrl() on first composition, so later changes to the
    // stored URL are not picked up while this screen stays composed.
    val serverField = remember { mutableStateOf(ApiClient.getServerUrl()) }
    // Seeded once from DebugLog.getEnabled(); the toggle row receives the State itself, so it can
    // both show and change the value.
    val loggingEnabled = remember { mutableStateOf(DebugLog.getEnabled()) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Настройки приложения") }, navigationIcon = { BackButtonContent(onBackClick) }) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { LightThemeRowContent(showLightStub) }
            item { ServerSettingsRowContent(editingServer, serverField, context) }
            // LoggingToggleItem returns the item body itself, so it is passed as content instead
            // of being called inside a lambda.
            item(content = LoggingToggleItem(loggingEnabled))
            item { SecuritySection(onChangePinClick = onOpenProfilePin) }
            item { HorizontalDivider() }
            item { SettingsNavItem(Icons.Default.PrivacyTip, "Приватность профиля", "Кто видит поля профиля, поиск, «печатает…»", onOpenProfilePrivacy) }
            item { SettingsNavItem(Icons.Default.Notifications, "Уведомления", "Всплывающие, бейдж, звук на устройстве", onOpenNotificationSettings) }
            item { SettingsNavItem(Icons.Default.Devices, "Подключённые устройства", "Подписки на push и их отзыв", onOpenConnectedDevices) }
            // InteractionsNavItem returns a content lambda, which is invoked here with the
            // LazyItemScope.
            item { InteractionsNavItem(onOpenInteractionsSettings)(this) }
        }
    }

    if (showLightStub.value) {
        AlertDialog(
            onDismissRequest = { showLightStub.value = false },
            confirmButton = { TextButton(onClick = { showLightStub.value = false }, content = closeButtonText) },
            title = { Text("Светлая тема") },
            text = { Text("Светлая тема ещё в разработке.") },
        )
    }
}
