/*
 * Composable settings screen with two groups of notification toggles. Three delivery prefs are
 * fetched from the server once, when the screen first enters composition, and the full set is
 * written back as one JSON object after each change. Two per-device prefs are read from and
 * written to NotificationSettings. The server toggles stay disabled until the first fetch ends,
 * whether it succeeds or fails. Before changing one value, each server toggle takes a snapshot of
 * all three, so a failed save restores them and shows a snackbar. NotificationToggleRow draws
 * every row and dims any row that is disabled.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CircleNotifications
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

@Composable
fun NotificationSettingsScreen(onBack: () -> Unit) {
    // The context is passed to NotificationSettings for each per-device load and save.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one host survives recomposition; the Scaffold shows its snackbars and the save
    // error path posts to it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Local-only per-device prefs.
    var disableAll by remember { mutableStateOf(NotificationSettings.load(context).disableAll) }
    // Each remember initializer runs only on first composition, so changes made to the stored
    // prefs elsewhere do not reach this screen while it stays in composition.
    var disableChats by remember { mutableStateOf(NotificationSettings.load(context).disableChats) }

    // Server-synced per-user delivery prefs.
    // Defaults: ON / ON / ON. Loaded once on mount.
    var toastEnabled by remember { mutableStateOf(true) }
    var flashEnabled by remember { mutableStateOf(true) }
    var badgeEnabled by remember { mutableStateOf(true) }
    // Gates the three server toggles; starts false so they cannot be changed before the fetch
    // settles.
    var serverLoaded by remember { mutableStateOf(false) }

    // The Unit key runs this once on entering composition and cancels it on leaving. Only the
    // network call moves to IO; the state writes happen back in the effect's own context.
    LaunchedEffect(Unit) {
        try {
            val resp = withContext(Dispatchers.IO) { TransportManager.api.getNotificationSettings() }
            // A missing or null key keeps true. A non-primitive or non-boolean value throws into
            // the catch, so earlier fields keep their parsed values and later ones keep true. For
            // example, if flash_enabled is malformed, toast keeps the server value while flash and
            // badge stay true.
            toastEnabled = resp["toast_enabled"]?.jsonPrimitive?.boolean ?: true
            flashEnabled = resp["flash_enabled"]?.jsonPrimitive?.boolean ?: true
            badgeEnabled = resp["badge_enabled"]?.jsonPrimitive?.boolean ?: true
        } catch (_: Exception) {
            // Keep the defaults.
        } finally {
            // Runs on success and failure alike, so the toggles become usable even when they still
            // show the defaults.
            serverLoaded = true
        }
    }

    // prev holds the three values from before the caller's change. The payload is built inside the
    // launched coroutine, so it reads the state as it is when the coroutine runs, which already
    // includes that change, and it always carries all three keys.
    fun pushServerSettings(prev: Triple<Boolean, Boolean, Boolean>) {
        scope.launch {
            try {
                val payload = buildJsonObject {
                    put("toast_enabled", toastEnabled)
                    put("flash_enabled", flashEnabled)
                    put("badge_enabled", badgeEnabled)
                }
                // The call's result is ignored; only a thrown exception counts as a failed save.
                withContext(Dispatchers.IO) { TransportManager.api.setNotificationSettings(payload) }
            } catch (e: Exception) {
                // Revert on error so the UI reflects server truth.
                toastEnabled = prev.first
                // All three values are restored, not only the one that changed. For example, if
                // toast flips from true to false and the save throws, toast goes back to true and
                // flash and badge go back to their snapshot values.
                flashEnabled = prev.second
                badgeEnabled = prev.third
                // showSnackbar suspends this coroutine until the snackbar is dismissed; the text
                // includes the exception message, which may be null.
                snackbarHostState.showSnackbar("Не удалось сохранить: ${e.message}")
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки уведомлений") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // ── Server-synced — applies to ALL devices ──
            Text(
                "Синхронизировано между устройствами",
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )

            // Order matters in each handler: the snapshot must be taken before the assignment, or
            // a revert would restore the new value.
            NotificationToggleRow(
                icon = Icons.Default.Notifications,
                title = "Всплывающие уведомления",
                subtitle = "Показывать всплывашки при новых сообщениях",
                checked = toastEnabled,
                enabled = serverLoaded,
                onCheckedChange = {
                    val prev = Triple(toastEnabled, flashEnabled, badgeEnabled)
                    toastEnabled = it
                    pushServerSettings(prev)
                },
            )
            NotificationToggleRow(
                icon = Icons.Default.Vibration,
                title = "Привлечение внимания",
                subtitle = "Мигание окна на ПК / виброотклик на телефоне",
                checked = flashEnabled,
                enabled = serverLoaded,
                onCheckedChange = {
                    val prev = Triple(toastEnabled, flashEnabled, badgeEnabled)
                    flashEnabled = it
                    pushServerSettings(prev)
                },
            )
            NotificationToggleRow(
                icon = Icons.Default.CircleNotifications,
                title = "Счётчик непрочитанного на иконке",
                subtitle = "Бейдж с числом непрочитанных",
                checked = badgeEnabled,
                enabled = serverLoaded,
                onCheckedChange = {
                    val prev = Triple(toastEnabled, flashEnabled, badgeEnabled)
                    badgeEnabled = it
                    pushServerSettings(prev)
                },
            )

            // Separates the server-synced group from the per-device group below.
            HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

            // ── Per-device prefs ──
            Text(
                "Только на этом устройстве",
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )

            // Always enabled, and it saves at once through NotificationSettings with no revert
            // path, unlike the server toggles.
            NotificationToggleRow(
                icon = Icons.Default.NotificationsOff,
                title = "Отключить все",
                subtitle = "Полностью отключить push в шторке",
                checked = disableAll,
                enabled = true,
                onCheckedChange = {
                    disableAll = it
                    NotificationSettings.setDisableAll(context, it)
                },
            )
            // Disabled while disableAll is on; its own stored value is kept and still shown,
            // dimmed.
            NotificationToggleRow(
                icon = Icons.Default.Forum,
                title = "Отключить чаты",
                subtitle = "Личные сообщения",
                checked = disableChats,
                enabled = !disableAll,
                onCheckedChange = {
                    disableChats = it
                    NotificationSettings.setDisableChats(context, it)
                },
            )

            // Separates the per-device group from the tip text below.
            HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 4.dp))

            Text(
                "Совет: вы также можете отключить звук в конкретном чате — откройте чат → ⓘ → «Звук».",
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One toggle row: the icon, the title and subtitle, and a trailing Switch. Callers own the checked
 * state and pass every change in through onCheckedChange.
 */
@Composable
private fun NotificationToggleRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Disabled rows render at reduced alpha.
    val rowAlpha = if (enabled) 1f else 0.4f
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (enabled) Modifier.clickable { onCheckedChange(!checked) } else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the title text beside it already describes the row.
        Icon(
            icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = rowAlpha),
        )
        Spacer(Modifier.width(16.dp))
        // The weight gives the texts all the space left over, which pins the Switch to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = rowAlpha),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = rowAlpha),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Gets enabled as well, so it ignores taps on a disabled row and uses its own disabled
        // colors instead of rowAlpha.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
        )
    }
}
