/*
 * A Compose settings screen that fetches the user's push device registrations, shows them as a
 * list and revokes one after the user confirms. ConnectedDevicesScreen keeps the list and a loaded
 * flag in remembered state and hands both holders to the top-level reload. reload requests
 * push_list_devices on the IO dispatcher, parses each entry into a PushDevice and sets the loaded
 * flag in its finally block. DeviceRow draws one registration and only reports a revoke tap
 * upward; the screen then stores that device as the target, asks for confirmation, sends
 * push_revoke and reloads. The current device is marked by comparing each deviceUid with the one
 * stored in the "calneria_push" shared preferences.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

/**
 * Lists the push device registrations returned by push_list_devices and
 * lets the user revoke them.
 */
@Composable
fun ConnectedDevicesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope   = rememberCoroutineScope()
    // These are kept as MutableState objects, not only as delegates, so that the top-level reload
    // can write them from outside this composable.
    val devicesState = remember { mutableStateOf<List<PushDevice>>(emptyList()) }
    val loadedState  = remember { mutableStateOf(false) }
    val devices by devicesState
    val loaded  by loadedState
    // A non-null value means the confirmation dialog is showing, and setting it back to null
    // closes the dialog.
    var revokeTarget by remember { mutableStateOf<PushDevice?>(null) }

    // This is read once for the screen's lifetime, with mode 0 (private). If no uid is stored the
    // value is null, and no row is marked as the current device.
    val currentDeviceUid = remember {
        context.getSharedPreferences("calneria_push", 0)
            .getString("device_uid", null)
    }

    // This local wrapper binds the two state holders, so that the initial effect and the revoke
    // coroutine can call reload() with no arguments. It resolves to the top-level two-argument
    // function.
    suspend fun reload() = reload(devicesState, loadedState)

    // The Unit key runs the fetch once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Подключённые устройства") },
                navigationIcon = {
                    ConnectedDevicesBackIcon(onBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        if (!loaded) {
            // The spinner shows only until the first reload finishes. reload sets loaded even on
            // failure, so a failed first fetch falls through to the empty message below.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (devices.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    "Нет активных подписок",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                item { Divider() }
                // Topic is the item key, so topics must be unique in the list, because LazyColumn
                // rejects duplicate keys.
                items(devices, key = { it.topic }) { device ->
                    DeviceRow(
                        device     = device,
                        isCurrent  = device.deviceUid == currentDeviceUid,
                        onRevoke   = { revokeTarget = device }
                    )
                }
            }
        }
    }

    // The dialog text differs only when the target is this device, because revoking it stops
    // pushes here until the user logs in again.
    revokeTarget?.let { dev ->
        AlertDialog(
            onDismissRequest = { revokeTarget = null },
            title = { Text("Отозвать подписку?") },
            text  = {
                Text(
                    if (dev.deviceUid == currentDeviceUid)
                        "Это текущее устройство. После отзыва пуши на нём перестанут приходить, пока вы не войдёте заново."
                    else
                        "На указанном устройстве пуши перестанут приходить."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    revokeTarget = null
                    val targetDevice = dev
                    scope.launch {
                        // revokeTarget is cleared before launch, so the dialog closes at once,
                        // while the captured device keeps the uid for the request. The list
                        // refreshes only after push_revoke returns without throwing. On failure
                        // the error is only logged and the shown list stays as it was.
                        try {
                            withContext(Dispatchers.IO) {
                                TransportManager.transport.sendRequest(
                                    "push_revoke",
                                    buildJsonObject { put("device_uid", targetDevice.deviceUid) }
                                )
                            }
                            // loaded is already true, so the old list stays visible while the
                            // refresh runs, with no spinner.
                            reload()
                        } catch (e: Exception) {
                            DebugLog.add(
                                "PUSH", "revoke failed: ${e.message}"
                            )
                        }
                    }
                }) { Text("Отозвать") }
            },
            dismissButton = {
                TextButton(onClick = { revokeTarget = null }) { Text("Отмена") }
            }
        )
    }
}

@Composable
internal fun DeviceRow(
    device: PushDevice,
    isCurrent: Boolean,
    onRevoke: () -> Unit
) {
    Row(
        modifier          = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only "win", "linux" and "macos" get the desktop icon. Any other platform, including the
        // "android" default set by reload, gets the phone icon.
        Icon(
            when (device.platform) {
                "win", "linux", "macos" -> Icons.Filled.Computer
                else -> Icons.Filled.PhoneAndroid
            },
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // This capitalises only the first letter, so "android" becomes "Android" and "macos"
            // becomes "Macos".
            val platformLabel = device.platform.replaceFirstChar { it.uppercase() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the first 8 characters of the uid are shown, followed by an ellipsis. A uid
                // shorter than 8 characters is shown whole, still with the ellipsis.
                Text(
                    platformLabel + " • " + device.deviceUid.take(8) + "…",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyLarge
                )
                if (isCurrent) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "это устройство",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (device.encrypted) Icons.Filled.Lock else Icons.Filled.LockOpen,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = if (device.encrypted) MaterialTheme.colorScheme.primary
                           else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.width(4.dp))
                // The encrypted flag picks both the lock icon and its tint above, and this label.
                Text(
                    if (device.encrypted) "GOST-шифрование" else "Обезличенный канал",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A non-empty timestamp is cut to at most 19 characters, so a 25-character value shows
            // its first 19 and a 10-character value shows whole. An empty value shows a dash.
            val lastSeenSuffix = device.lastSeenAt.takeIf { it.isNotEmpty() }
                ?.substring(0, minOf(19, device.lastSeenAt.length))
                ?: "—"
            Text(
                "Последняя активность: " + lastSeenSuffix,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The button only calls onRevoke; the parent decides whether and how to confirm.
        TextButton(onClick = onRevoke) { Text("Отозвать") }
    }
}

/**
 * Fetches the registrations and writes them into the given holders. On any exception the previous
 * list is kept, and loaded always ends up true.
 */
internal suspend fun reload(devices: MutableState<List<PushDevice>>, loaded: MutableState<Boolean>) {
    try {
        val frame = withContext(Dispatchers.IO) {
            TransportManager.transport.sendRequest(
                "push_list_devices",
                buildJsonObject {}
            )
        }
        // If the payload has no "devices" key, the previous list is kept. An entry without
        // device_uid or topic is dropped. platform defaults to "android", encrypted defaults to
        // false and both timestamps default to empty. An element that is not an object throws,
        // which abandons the whole update.
        devices.value = frame.payload["devices"]?.jsonArray?.mapNotNull { el ->
            val obj = el.jsonObject
            PushDevice(
                deviceUid = obj["device_uid"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                topic     = obj["topic"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                platform  = obj["platform"]?.jsonPrimitive?.contentOrNull ?: "android",
                encrypted = obj["encrypted"]?.jsonPrimitive?.booleanOrNull ?: false,
                createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                lastSeenAt = obj["last_seen_at"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } ?: devices.value
    } catch (e: Exception) {
        // Failures are only logged; nothing is shown to the user.
        DebugLog.add("PUSH", "list_devices failed: ${e.message}")
    } finally {
        // This is set in finally so that the spinner ends whether the request succeeds or fails.
        loaded.value = true
    }
}
