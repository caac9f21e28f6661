/*
 * Builds a Compose onboarding screen that shows whether notifications are allowed and whether the
 * app is exempt from battery optimization, and offers a button to change each in the system. Both
 * states are read once into remembered state. They are read again only when the notification
 * permission dialog returns or the user taps the refresh button. Finishing the screen writes
 * completion flags to the "calneria_onboarding" preferences. `isOnboardingPending` and
 * `shouldShowNotificationsBanner` read those flags back to decide what the main UI shows.
 */
package ru.calneria.app.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.calneria.app.util.OemAutoStart

/** One-time onboarding: notifications, battery optimization, OEM autostart. */
@Composable
fun PermissionsOnboardingScreen(
    onDone: () -> Unit,
    forceShow: Boolean = false, // Если true, экран не отмечается пройденным и не предлагает пропуск
) {
    val context = LocalContext.current
    // `remember` keeps the first reading, so a change made in system settings stays invisible
    // until a refresh or dialog callback assigns it again.
    var notifGranted by remember { mutableStateOf(hasNotificationPermission(context)) }
    var batteryOk by remember { mutableStateOf(isBatteryOptimizationIgnored(context)) }

    // The result is ORed with a fresh check, so the row turns to a check mark when the dialog
    // reports false but the permission is in fact held.
    val notifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notifGranted = granted || hasNotificationPermission(context)
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(if (forceShow) "Если уведомления не приходят" else "Настроим уведомления")
                },
            )
        },
    ) { pad ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Чтобы Василиса присылала сообщение и звонок даже когда свёрнута, " +
                    "нужно одобрить три пункта. Камеру и микрофон спросим в момент первого звонка.",
                style = MaterialTheme.typography.bodyMedium,
            )

            // 1. Notifications
            PermissionRow(
                icon = Icons.Default.Notifications,
                title = "Уведомления",
                subtitle = "Без них не увидите новое сообщение или звонок при свёрнутом приложении.",
                granted = notifGranted,
                actionLabel = "Разрешить",
                onAction = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // `POST_NOTIFICATIONS` is a runtime permission only from API 33, so only
                        // there can a dialog be requested.
                        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Below API 33 there is no dialog to launch, so the action goes through
                        // `OemAutoStart.openAppDetails`. Any change made there reaches
                        // `notifGranted` only through the refresh button.
                        OemAutoStart.openAppDetails(context)
                    }
                },
            )

            // 2. Ignore battery optimization
            PermissionRow(
                icon = Icons.Default.BatteryFull,
                title = "Не ограничивать в фоне",
                subtitle = "Чтобы уведомления приходили без задержки.",
                granted = batteryOk,
                actionLabel = "Открыть настройки",
                onAction = { OemAutoStart.requestIgnoreBatteryOptimizations(context) },
            )

            // 3. OEM autostart (only if needed)
            if (OemAutoStart.needsPrompt()) {
                // This row passes `granted = false` and `canShowCheck = false`, so it always shows
                // its button. Autostart state is never checked in this code.
                PermissionRow(
                    icon = Icons.Default.PlayArrow,
                    title = "Автозапуск",
                    subtitle =
                        "На вашей прошивке (${android.os.Build.MANUFACTURER}) автозапуск выключен " +
                            "по умолчанию — без него уведомления могут пропадать после свайпа из недавних.",
                    granted = false,
                    actionLabel = "Открыть настройки",
                    onAction = { OemAutoStart.openAutoStartSettings(context) },
                    canShowCheck = false,
                )
            }

            Spacer(Modifier.height(16.dp))

            // Completion is stored only when `forceShow` is false, so a forced visit leaves the
            // stored flags unchanged and calls only `onDone`.
            Button(
                onClick = {
                    if (!forceShow) markDone(context)
                    onDone()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Продолжить") }

            // Skipping is offered only in normal mode. It has the same effect as Continue there:
            // mark done, then `onDone`.
            if (!forceShow) {
                TextButton(
                    onClick = {
                        markDone(context)
                        onDone()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Пропустить (настрою позже)") }
            }

            // Re-reads both checks so that changes made in system settings appear. The autostart
            // row has no status to refresh.
            TextButton(
                onClick = {
                    notifGranted = hasNotificationPermission(context)
                    batteryOk = isBatteryOptimizationIgnored(context)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Я уже настроил — обновить статус") }
        }
    }
}

@Composable
private fun PermissionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    canShowCheck: Boolean = true, // Если false — всегда кнопка, даже если granted
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null)
        // `weight(1f)` gives the text all leftover width, so the trailing check or button keeps
        // its natural size.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Both flags must be true for the check mark. For example, `granted = true` with
        // `canShowCheck = false` still shows the action button.
        if (granted && canShowCheck) {
            Icon(Icons.Default.CheckCircle, contentDescription = "granted", tint = MaterialTheme.colorScheme.primary)
        } else {
            FilledTonalButton(onClick = onAction) { Text(actionLabel) }
        }
    }
}

private fun hasPermission(
    context: Context,
    perm: String,
): Boolean = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

private fun hasNotificationPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // Before API 33 there is no runtime permission, so the app's notification setting in
        // system settings is read instead.
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

/**
 * Any exception from the service lookup, the cast or the query yields false, so the battery row
 * falls back to showing its settings button.
 */
private fun isBatteryOptimizationIgnored(context: Context): Boolean =
    try {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (e: Exception) {
        false
    }

/**
 * Both keys are set to true, so `isOnboardingPending` sees completion through its primary key
 * regardless of the fallback. `apply()` writes to disk asynchronously.
 */
private fun markDone(context: Context) {
    context.getSharedPreferences("calneria_onboarding", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("done", true)
        .putBoolean("permissions_v1_done", true)
        .apply()
}

/** Whether onboarding should still be shown; falls back to the legacy "done" flag. */
fun isOnboardingPending(context: Context): Boolean {
    val prefs = context.getSharedPreferences("calneria_onboarding", Context.MODE_PRIVATE)
    // The older "done" flag serves as the default for the newer key. With neither key stored, the
    // result is `!false`, so onboarding is pending. With only `done = true`, it is not pending. An
    // explicit `permissions_v1_done = false` makes it pending whatever "done" holds.
    return !prefs.getBoolean(
        "permissions_v1_done",
        prefs.getBoolean("done", false),
    )
}

/** Whether notifications banner should appear in main UI. */
fun shouldShowNotificationsBanner(context: Context): Boolean {
    // While onboarding is still pending no banner is shown, because the onboarding screen covers
    // notifications. After that, the banner appears exactly when notifications are not allowed.
    if (isOnboardingPending(context)) return false
    return !hasNotificationPermission(context)
}
