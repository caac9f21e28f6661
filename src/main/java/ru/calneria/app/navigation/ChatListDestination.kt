/*
 * Builds the chat list destination: an optional notifications banner above the chat list, and a
 * one-time battery-restriction dialog drawn over both. The banner's visibility comes from
 * shouldShowNotificationsBanner and is checked again when the route string passed in changes. The
 * dialog's flag is taken from PushManager once, on first composition. List callbacks turn clicks
 * into route strings with URL-encoded names and pass them to the shared NavHostController. The
 * view model is created here and handed down so a chat click can mark the chat read before
 * navigating.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import ru.calneria.app.push.PushManager
import ru.calneria.app.ui.chats.ChatListScreen
import ru.calneria.app.ui.chats.ChatListViewModel
import ru.calneria.app.ui.onboarding.shouldShowNotificationsBanner

/**
 * Holds the current route, a context used for permission and settings calls, and the controller
 * that the banner and list callbacks navigate with.
 */
internal class ChatListDestination(
    private val currentRoute: String,
    private val context: Context,
    private val navController: NavHostController
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val chatListViewModel: ChatListViewModel = viewModel()
        // The value is computed on first composition, and remember keeps it across recompositions,
        // so only the effect below refreshes it.
        var showNotificationsBanner by remember { mutableStateOf(shouldShowNotificationsBanner(context)) }
        // Re-check the notification state whenever the current route changes
        LaunchedEffect(currentRoute) {
            showNotificationsBanner = shouldShowNotificationsBanner(context)
        }
        Column(modifier = Modifier.fillMaxSize()) {
            // Tapping the banner opens the permissionsHelp route; while shown, the banner takes
            // height away from the list below it in the column.
            if (showNotificationsBanner) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                    tonalElevation = 4.dp,
                    onClick = { navController.navigate("permissionsHelp") }
                ) {
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Уведомления отключены. Нажмите, чтобы включить.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                    }
                }
            }
            // The box gets all height left after the banner. URLEncoder turns a space into +, and
            // the chat route then replaces it with %20, so "My team" becomes My%20team. The
            // profile and info routes keep the + form. An empty name gets a default label so the
            // path segment is never blank.
            Box(modifier = Modifier.weight(1f)) { ChatListScreen(
                onChatClick = { id, name, type ->
                    chatListViewModel.markChatRead(id)
                    navController.navigate(
                        "chat/$id/${URLEncoder.encode(name.ifEmpty { "Чат" }, "UTF-8").replace("+", "%20")}/$type"
                    )
                },
                onMaxNewMessage = { navController.navigate("search") },
                onProfileClick = { uid, name ->
                    navController.navigate(
                        "profileView/$uid/${URLEncoder.encode(name.ifEmpty { "Пользователь" }, "UTF-8")}"
                    )
                },
                onInfoClick = { id, name, type ->
                    navController.navigate(
                        "chatInfo/$id/${URLEncoder.encode(name.ifEmpty { "Чат" }, "UTF-8")}/$type"
                    )
                },
                chatListViewModel = chatListViewModel
            ) }
        }
        // Read once on first composition and held by remember, so the dialog stays up across
        // recompositions until the user closes it.
        var showBatteryHint by remember { mutableStateOf(PushManager.consumeBatteryHintPending(context)) }
        if (showBatteryHint) {
            // Dismissing the dialog, the settings button and the later button each record the hint
            // as shown and hide it. The settings intent opens this app's details page through a
            // package: URI. FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            AlertDialog(
                onDismissRequest = { PushManager.markBatteryHintShown(context); showBatteryHint = false },
                title = { Icon(Icons.Default.BatteryAlert, null, tint = MaterialTheme.colorScheme.primary) },
                text = { Text("Чтобы уведомления приходили вовремя с экрана блокировки, снимите ограничения фоновой активности для этого приложения.") },
                confirmButton = { TextButton(onClick = { PushManager.markBatteryHintShown(context); context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); showBatteryHint = false }) { Text("Настроить") } },
                dismissButton = { TextButton(onClick = { PushManager.markBatteryHintShown(context); showBatteryHint = false }) { Text("Позже") } }
            )
        }
    }
}
