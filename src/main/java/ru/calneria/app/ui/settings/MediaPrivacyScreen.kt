/*
 * Edits who may send the user voice messages and circles, per-user exceptions for each type, and
 * three playback options kept on this device. Server policy and exceptions are fetched once on
 * entry. The exceptions arrive in one array and are split by media_type into two lists, and both
 * ExceptionsBlock instances share these lists so helper functions can update either one. Server
 * writes run in coroutines and report failures through the shared error state. Local playback
 * options are written through MediaSettings, and the whole settings object is reloaded after each
 * write.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Кто может присылать голосовые и кружки. */
private val MEDIA_WHO = listOf("everyone" to "Все", "contacts" to "Только контакты", "nobody" to "Никто")

/** «Голос и кружки»: кто может присылать, исключения по пользователям и воспроизведение на устройстве. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaPrivacyScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both policies start as "everyone" and are replaced only by values the server actually sends.
    val voicePolicy = remember { mutableStateOf("everyone") }
    val circlePolicy = remember { mutableStateOf("everyone") }
    // Each pair holds a user id and whether that user is allowed.
    val voiceExceptions = remember { mutableStateOf<List<Pair<String, Boolean>>>(emptyList()) }
    val circleExceptions = remember { mutableStateOf<List<Pair<String, Boolean>>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loaded synchronously from MediaSettings; every toggle below writes a value and then reloads
    // this, so the UI shows what was stored.
    val local = remember { mutableStateOf(MediaSettings.load(context)) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            val r = TransportManager.api.getMediaPolicy()
            r["voice"]?.jsonPrimitive?.contentOrNull?.let { voicePolicy.value = it }
            r["circle"]?.jsonPrimitive?.contentOrNull?.let { circlePolicy.value = it }
            // A missing exceptions array yields an empty list, entries without user_id are
            // skipped, and a missing allowed counts as false.
            val all = (r["exceptions"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { o ->
                val uid = o["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                Triple(o["media_type"]?.jsonPrimitive?.contentOrNull, uid, o["allowed"]?.jsonPrimitive?.booleanOrNull ?: false)
            }
            // Entries whose media_type is absent or is neither voice nor circle go into neither
            // list. For example, {"media_type":"voice","user_id":"u1"} becomes ("u1", false) in
            // voiceExceptions.
            voiceExceptions.value = all.filter { it.first == "voice" }.map { it.second to it.third }
            circleExceptions.value = all.filter { it.first == "circle" }.map { it.second to it.third }
        } catch (e: Exception) {
            error.value = e.message ?: e.toString()
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Голос и кружки") }, navigationIcon = { BackButtonContent(onBack) }) },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // A loading error is drawn as the first row, above all controls.
            error.value?.let { item { Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) } }
            item {
                RadioRow("Голосовые мне могут присылать", MEDIA_WHO, voicePolicy.value) { v ->
                    scope.launch {
                        try {
                            // Local state changes only after the server call returns, so a thrown
                            // error leaves the previous choice selected.
                            TransportManager.api.setMediaPolicy(voice = v)
                            voicePolicy.value = v
                        } catch (e: Exception) {
                            error.value = e.message
                        }
                    }
                }
            }
            item {
                RadioRow("Кружки мне могут присылать", MEDIA_WHO, circlePolicy.value) { v ->
                    scope.launch {
                        // Cleared first because success is judged by error still being null after
                        // the setMediaPolicy helper returns; only then is the new choice shown.
                        error.value = null
                        setMediaPolicy(v, error)
                        if (error.value == null) circlePolicy.value = v
                    }
                }
            }
            item { HorizontalDivider() }
            item { SectionHeader("Исключения: голосовые") }
            // Both lists go to each block because the update helper receives both and picks one by
            // mediaType.
            item { ExceptionsBlock("voice", voiceExceptions, circleExceptions, error) }
            item { SectionHeader("Исключения: кружки") }
            item { ExceptionsBlock("circle", voiceExceptions, circleExceptions, error) }
            item { HorizontalDivider() }
            item { SectionHeader("На этом устройстве") }
            item {
                // Writes the value, then reloads the whole MediaSettings object instead of
                // patching a single field.
                SettingsToggleRow("Автовоспроизведение кружков", "Запускать кружок при показе", local.value.circleAutoplay) {
                    MediaSettings.setCircleAutoplay(context, it)
                    local.value = MediaSettings.load(context)
                }
            }
            item {
                SettingsToggleRow("Повтор кружков", "Проигрывать кружок по кругу", local.value.circleLoop) {
                    MediaSettings.setCircleLoop(context, it)
                    local.value = MediaSettings.load(context)
                }
            }
            item {
                // The stored values are "earpiece" and "speaker", and only the labels are shown.
                RadioRow("Голосовые воспроизводить через", listOf("earpiece" to "Слуховой", "speaker" to "Динамик"), local.value.voiceRoute) {
                    MediaSettings.setVoiceRoute(context, it)
                    local.value = MediaSettings.load(context)
                }
            }
        }
    }
}

/** Список исключений одного типа медиа и поле для нового: разрешить или запретить пользователю. */
@Composable
private fun ExceptionsBlock(
    mediaType: String,
    voiceExceptions: MutableState<List<Pair<String, Boolean>>>,
    circleExceptions: MutableState<List<Pair<String, Boolean>>>,
    error: MutableState<String?>,
) {
    // This scope belongs to the block, so its launched calls are cancelled when the block leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the draft user id for a new exception, kept separately for each block.
    val input = remember { mutableStateOf("") }
    // Any mediaType other than "voice" selects the circle list, and the same rule picks the remove
    // helper below.
    val list = if (mediaType == "voice") voiceExceptions.value else circleExceptions.value
    for ((uid, allowed) in list) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(uid, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // Flipping the switch sends the new allowed value for this user and media type through
            // updateMediaException.
            Switch(checked = allowed, onCheckedChange = { a ->
                scope.launch { updateMediaException(uid, mediaType, a, voiceExceptions, circleExceptions, error) }
            })
            IconButton(onClick = {
                scope.launch {
                    if (mediaType == "voice") removeVoiceException(uid, voiceExceptions, error)
                    else removeCircleException(uid, circleExceptions, error)
                }
            }) { Icon(Icons.Default.Close, contentDescription = "Убрать исключение") }
        }
    }
    Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            placeholder = { Text("ID пользователя") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Button(
            onClick = {
                val uid = input.value.trim()
                scope.launch {
                    // New entries are always added as allowed, and the input is cleared once the
                    // helper returns.
                    updateMediaException(uid, mediaType, true, voiceExceptions, circleExceptions, error)
                    input.value = ""
                }
            },
            enabled = input.value.isNotBlank(),
            modifier = Modifier.padding(start = 8.dp),
        ) { Text("Разрешить") }
    }
}
