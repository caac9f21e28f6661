/*
 * Screen for managing the user's own sticker packs. Packs load once on entry, and the body shows a
 * spinner, a load error, an empty note or a list. Four dialogs are driven by state: a create flag,
 * plus rename, add-sticker and delete targets that are null when hidden and hold the affected pack
 * when shown. Create and rename call TransportManager.api, close their dialog only on success and
 * then reload the list. Adding and deleting are handed to addStickerToPack and deleteStickerPack
 * with the same holders, and action failures appear as a Toast.
 */
package ru.calneria.app.ui.chats

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.calneria.app.transport.TransportManager

/** Свои паки стикеров: создать, переименовать, добавить стикер по id файла, удалить. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerPackManagerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val myPacks = remember { mutableStateOf<List<StickerPack>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // A non-null value both opens the rename dialog and names the pack, and setting it back to
    // null closes the dialog.
    val renameTarget = remember { mutableStateOf<StickerPack?>(null) }
    val addStickerTarget = remember { mutableStateOf<StickerPack?>(null) }
    val deleteTarget = remember { mutableStateOf<StickerPack?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    // This composable does not reset these fields when the add target changes.
    val addStickerFileId = remember { mutableStateOf("") }
    val addStickerEmoji = remember { mutableStateOf("") }
    // Null means no error, and a failure with no message stores "", which still counts as an
    // error.
    val loadError = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            stickerPackManagerLoad(myPacks)
        } catch (e: Exception) {
            loadError.value = e.message.orEmpty()
        }
        // Cleared after success and failure alike, so the spinner never stays up.
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Мои стикеры") },
                navigationIcon = { StickerPackManagerBackButton(onBack) },
                actions = { StickerPackManagerCreateButton(showCreate) },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when {
                loading.value -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // The error text is shown only while the list is empty; once packs exist, the list
                // is shown instead.
                loadError.value != null && myPacks.value.isEmpty() -> Text(
                    "Не удалось загрузить паки: ${loadError.value}",
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.error,
                )
                myPacks.value.isEmpty() -> Text(
                    "Паков пока нет",
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keys are pack ids, so duplicate ids from the server would make LazyColumn
                    // throw.
                    items(myPacks.value.size, key = { myPacks.value[it].id }) {
                        StickerPackManagerItem(it, myPacks, renameTarget, addStickerTarget, deleteTarget)
                    }
                }
            }
        }
    }

    if (showCreate.value) {
        PackNameDialog("Новый пак", "", onDismiss = { showCreate.value = false }) { name ->
            scope.launch {
                try {
                    // If this throws, the dialog stays open with the typed name and a Toast shows
                    // the message.
                    TransportManager.api.createStickerPack(name)
                    showCreate.value = false
                    // The server answered, so an error from the first load no longer applies.
                    loadError.value = null
                    // loading is not set back to true here, so the list stays visible, without a
                    // spinner, during the reload.
                    stickerPackManagerReload(loading, myPacks)
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // The dialog starts from the pack's current name.
    renameTarget.value?.let { pack ->
        PackNameDialog("Переименовать пак", pack.name, onDismiss = { renameTarget.value = null }) { name ->
            scope.launch {
                try {
                    TransportManager.api.renameStickerPack(pack.id, name)
                    renameTarget.value = null
                    stickerPackManagerReload(loading, myPacks)
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Titled with the target pack's name; dismissing only clears the target.
    addStickerTarget.value?.let { pack ->
        AlertDialog(
            onDismissRequest = { setStickerPackManagerAddTarget(addStickerTarget, null) },
            title = { Text("Стикер в «${pack.name}»") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(addStickerFileId.value, { addStickerFileId.value = it }, label = { Text("ID файла") }, singleLine = true)
                    // Only the file id is required by the confirm button, so the emoji may be left
                    // blank.
                    OutlinedTextField(addStickerEmoji.value, { addStickerEmoji.value = it }, label = EmojiLabel, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { addStickerToPack(pack, context, addStickerFileId, addStickerEmoji, addStickerTarget) } },
                    enabled = addStickerFileId.value.isNotBlank(),
                ) { Text("Добавить") }
            },
            dismissButton = { TextButton(onClick = { setStickerPackManagerAddTarget(addStickerTarget, null) }, content = CancelButtonContent) },
        )
    }

    // Confirming hands the pack and the state holders to deleteStickerPack.
    deleteTarget.value?.let { pack ->
        AlertDialog(
            onDismissRequest = { setStickerPackManagerDeleteTarget(deleteTarget, null) },
            title = { Text("Удалить пак «${pack.name}»?") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deleteStickerPack(pack, context, deleteTarget, loading, myPacks) } }, content = DeleteButtonContent)
            },
            dismissButton = { TextButton(onClick = { setStickerPackManagerDeleteTarget(deleteTarget, null) }, content = CancelButtonContent) },
        )
    }
}

/**
 * Name dialog shared by create and rename; confirming passes the trimmed text, and the button is
 * disabled while the text is blank.
 */
@Composable
private fun PackNameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Remembered without a key, so `initial` is read only when the dialog enters composition.
    // Switching directly from one rename target to another keeps the typed text.
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Название") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.value.trim()) }, enabled = name.value.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = CancelButtonContent) },
    )
}

/** Перечитывает свои паки; при ошибке список остаётся прежним. */
internal suspend fun stickerPackManagerReload(loading: MutableState<Boolean>, myPacks: MutableState<List<StickerPack>>) {
    // Failures are swallowed, and the list keeps its old value because stickerPackManagerLoad
    // assigns only after a full successful fetch and parse.
    try {
        stickerPackManagerLoad(myPacks)
    } catch (_: Exception) {
    }
    // Set to false after every reload, whether or not it succeeded.
    loading.value = false
}

/** Загружает свои паки; ошибка передаётся вызывающему. */
private suspend fun stickerPackManagerLoad(myPacks: MutableState<List<StickerPack>>) {
    // A missing or non-array "packs" value becomes an empty list rather than an error.
    val packs = TransportManager.api.listMyStickerPacks()["packs"] as? JsonArray
    // Elements that are not objects are skipped, as are objects without a primitive "id". A
    // missing name becomes "" and a missing author becomes null, so {"id":"a"} yields
    // StickerPack("a", "", null).
    myPacks.value = packs.orEmpty().filterIsInstance<JsonObject>().mapNotNull { o ->
        val id = (o["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
        StickerPack(id, (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (o["author"] as? JsonPrimitive)?.contentOrNull)
    }
}

/**
 * Plain accessors over the add-sticker and target holders, used by helpers outside this
 * composable.
 */
internal fun stickerPackManagerFileId(state: MutableState<String>) = state.value
internal fun stickerPackManagerEmoji(state: MutableState<String>) = state.value
internal fun setStickerPackManagerAddTarget(state: MutableState<StickerPack?>, value: StickerPack?) { state.value = value }
internal fun setStickerPackManagerDeleteTarget(state: MutableState<StickerPack?>, value: StickerPack?) { state.value = value }
