/*
 * Shows one chat's media grouped into sections (images, video, circles, voice, files, links),
 * loaded once per chatId from two calls: fetchChatMedia for the lists and fetchMediaPanelOrder for
 * the section order. The screen keeps its state in remembered holders and passes several of them
 * to openItem and moveMediaCategory, which write back into them. Whichever holder is set decides
 * what is drawn: the image pager comes first, then the video player, then the section list with
 * the long-press dialog. A tap opens images in a swipeable viewer, plays video and circles from a
 * cache file, hands voice to VoicePlayer, opens links with an ACTION_VIEW intent, and saves files
 * to the public Downloads folder through saveToDownloads. Arrows on the section headers swap a
 * section with its neighbour and pass the new order to persistMediaOrder in the background.
 */
package ru.calneria.app.ui.chats

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiClient

/**
 * Section keys mapped to their visible titles. A key read from the server order is drawn only if
 * it appears here, so unknown names are skipped by the list.
 */
private val MEDIA_CAT_TITLES = linkedMapOf(
    "images" to "Изображения",
    "video" to "Видео",
    "circle" to "Кружки",
    "voice" to "Голосовые",
    "files" to "Файлы",
    "links" to "Ссылки",
)
/**
 * Order used until a non-empty order arrives from fetchMediaPanelOrder, and kept when that call
 * fails or returns nothing.
 */
private val MEDIA_DEFAULT_ORDER = listOf("images", "video", "circle", "voice", "files", "links")

/**
 * Turns one category's JSON array into items through fallback chains. For example,
 * {"id":"7","file_id":"f1"} gives id "7" and fileId "f1". {"message_id":"9"} gives "9" for both,
 * because fileId falls back to message_id and then to id. Any field that is missing or null
 * becomes an empty string. An element that is not an object makes jsonObject throw, and the caller
 * catches that.
 */
private fun JsonArray.toMediaItems(isLinks: Boolean = false): List<MediaItem> =
    map { el ->
        val o = el.jsonObject
        // url is filled only for the links category. Every other category gets an empty url even
        // when the JSON has one.
        MediaItem(
            id = o["message_id"]?.jsonPrimitive?.contentOrNull ?: o["id"]?.jsonPrimitive?.contentOrNull ?: "",
            fileId = o["file_id"]?.jsonPrimitive?.contentOrNull ?: o["message_id"]?.jsonPrimitive?.contentOrNull ?: o["id"]?.jsonPrimitive?.contentOrNull ?: "",
            fileName = o["file_name"]?.jsonPrimitive?.contentOrNull ?: "",
            senderName = o["sender_name"]?.jsonPrimitive?.contentOrNull ?: "",
            createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
            url = if (isLinks) o["url"]?.jsonPrimitive?.contentOrNull ?: "" else "",
        )
    }

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun MediaGalleryScreen(
    chatId: String,
    mediaType: String,
    onBack: () -> Unit,
    onGotoMessage: (chatId: String, messageId: String) -> Unit = { _, _ -> },
) {
    // The context is captured here because openItem needs it for toasts, intents and file access
    // outside composition.
    val context = LocalContext.current
    // The scope is tied to this composition. Downloads, playback preparation and order saving
    // started through it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a state object, not only delegated, so openItem can read the current image list when
    // a thumbnail is tapped.
    val dataState = remember { mutableStateOf<Map<String, List<MediaItem>>>(emptyMap()) }
    var data by dataState
    // Passed as a state object to moveMediaCategory, which replaces its value on every move.
    val orderState = remember { mutableStateOf(MEDIA_DEFAULT_ORDER) }
    var order by orderState
    // Stays true until both the media call and the order call in the effect below have finished or
    // failed.
    var isLoading by remember { mutableStateOf(true) }
    // A value of -1 means the image viewer is closed. A value of 0 or more is the starting page in
    // fullScreenItems.
    val fullScreenIndexState = remember { mutableIntStateOf(-1) }
    var fullScreenIndex by fullScreenIndexState
    // The list the viewer pages through. openItem always fills it with the whole images category,
    // not only the tapped item.
    val fullScreenItemsState = remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var fullScreenItems by fullScreenItemsState
    // The cached video file and whether it is a circle. A non-null value replaces the screen with
    // the player.
    val circlePlayerFileState = remember { mutableStateOf<Pair<File, Boolean>?>(null) }
    var circlePlayerFile by circlePlayerFileState
    // The item whose long press opened the message dialog. Null hides the dialog.
    var contextMenuItem by remember { mutableStateOf<MediaItem?>(null) }

    // Binds the screen's order state and scope so the header callbacks only pass the category and
    // the direction.
    fun move(cat: String, delta: Int) = moveMediaCategory(orderState, scope, cat, delta)

    // Binds all screen state holders to the file-level openItem, which decides what a tap does by
    // category.
    fun openItem(cat: String, item: MediaItem) =
        openItem(context, scope, dataState, fullScreenItemsState, fullScreenIndexState, circlePlayerFileState, cat, item)

    // Load data
    LaunchedEffect(chatId) {
        // Fetch media
        try {
            // The response is read as a JSON object whose keys are category names and whose values
            // are arrays.
            val resp = withContext(Dispatchers.IO) { fetchChatMedia(chatId) }
            // A missing key yields an empty array, so that section shows "Пусто". A key whose
            // value is not an array throws, and the whole map assignment below is skipped.
            fun arr(key: String): JsonArray = resp[key]?.jsonArray ?: JsonArray(emptyList())
            // The map is assigned in one step. If any category fails to parse, data stays empty
            // and every section is shown as empty.
            data = mapOf(
                "images" to arr("images").toMediaItems(),
                "video" to arr("video").toMediaItems(),
                "circle" to arr("circle").toMediaItems(),
                "voice" to arr("voice").toMediaItems(),
                "files" to arr("files").toMediaItems(),
                "links" to arr("links").toMediaItems(isLinks = true),
            )
        } catch (e: Exception) {}

        // Fetch order
        try {
            // Runs after the media call, in the same effect, so the section order never appears
            // before the media lists.
            val obj = withContext(Dispatchers.IO) { fetchMediaPanelOrder() }
            // Non-string or null entries are dropped by mapNotNull.
            val list = obj["order"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }
            // Names missing from this list get no section at all, because the list is built only
            // from order.
            if (!list.isNullOrEmpty()) order = list
        } catch (e: Exception) {}

        // Reached whether or not either call succeeded, because both failures are caught above.
        isLoading = false
    }

    // Full screen viewer
    if (fullScreenIndex >= 0 && fullScreenItems.isNotEmpty()) {
        // Returning after the viewer replaces the whole screen. The section list and the
        // long-press dialog are not composed while the viewer is open.
        FullScreenViewer(
            items = fullScreenItems,
            initialIndex = fullScreenIndex,
            onDismiss = { fullScreenIndex = -1 },
        )
        // If both the viewer and the player are set, this early return means only the viewer is
        // shown.
        return
    }

    // Video / circle player full screen
    if (circlePlayerFile != null) {
        // The pair is split into the cached file and the circle flag set by openItem.
        val (file, isCircle) = circlePlayerFile!!
        // A tap anywhere on the black backdrop clears the player state and returns to the list.
        Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures { circlePlayerFile = null } }, contentAlignment = Alignment.Center) {
            if (isCircle) {
                // A circle is drawn as a square clipped to a circle, at 92% of the screen width.
                Box(Modifier.fillMaxWidth(0.92f).aspectRatio(1f).clip(CircleShape).background(Color.Black), contentAlignment = Alignment.Center) {
                    // Only the file and the modifier differ between the two branches. The flags
                    // and callback passed are the same.
                    CircleVideoPlayer(file, true, false, false, Modifier.fillMaxSize(), {})
                }
            } else {
                // A plain video gets a full-width square area without clipping.
                CircleVideoPlayer(file, true, false, false, Modifier.fillMaxWidth().aspectRatio(1f), {})
            }
            // Top padding of 40 dp keeps the close button below the status bar area.
            IconButton(onClick = { circlePlayerFile = null }, modifier = Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 40.dp)) {
                Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = Color.White)
            }
        }
        // Like the viewer, the player replaces the scaffold and the dialog until it is dismissed.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Медиа") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow calls onBack directly. The viewer and the player are
                        // closed only by their own controls.
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        if (isLoading) {
            // A single spinner covers the whole content until the load effect sets isLoading to
            // false.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            // Each section adds its own items with distinct key prefixes. Lazy list keys must be
            // unique, and the prefixes keep the same item apart when it appears in two sections.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // catIndex counts every entry in order, including unknown names skipped below, so
                // the arrow bounds are checked against the full stored order.
                order.forEachIndexed { catIndex, cat ->
                    val title = MEDIA_CAT_TITLES[cat] ?: return@forEachIndexed
                    // A category absent from data, for example after a failed load, is treated as
                    // empty.
                    val items = data[cat] ?: emptyList()
                    // The count in the header is the number of parsed items, and it is shown even
                    // when the section is empty.
                    item(key = "hdr_$cat") {
                        SectionHeader(
                            title = title,
                            count = items.size,
                            canUp = catIndex > 0,
                            canDown = catIndex < order.size - 1,
                            onUp = { move(cat, -1) },
                            onDown = { move(cat, 1) },
                        )
                    }
                    // Every empty section gets a single "Пусто" row instead of items.
                    if (items.isEmpty()) {
                        // The key prefix "empty_" keeps this row distinct from the header and the
                        // grid of the same category.
                        item(key = "empty_$cat") {
                            // The muted colour and small style set the placeholder apart from real
                            // rows.
                            Text(
                                "Пусто",
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else if (cat == "images") {
                        // All images are drawn as one lazy item containing a three-column grid, so
                        // the whole grid is composed at once rather than row by row.
                        item(key = "grid_$cat") {
                            // The column stacks one Row per chunk of three thumbnails.
                            Column(Modifier.fillMaxWidth()) {
                                // For example, 7 images give rows of 3, 3 and 1.
                                items.chunked(3).forEach { rowItems ->
                                    Row(Modifier.fillMaxWidth()) {
                                        // Each cell takes an equal weight and is a 1:1 square,
                                        // with 1 dp padding forming the grid gaps.
                                        rowItems.forEach { mi ->
                                            Box(
                                                Modifier
                                                    .weight(1f)
                                                    .aspectRatio(1f)
                                                    .padding(1.dp)
                                                    .combinedClickable(
                                                        onLongClick = { contextMenuItem = mi },
                                                        onClick = { openItem(cat, mi) },
                                                    ),
                                            ) {
                                                // The thumbnail has its own click handler. The
                                                // overlay above it takes taps and long presses for
                                                // the cell.
                                                MediaThumb(fileId = mi.fileId, onClick = { openItem(cat, mi) })
                                                // The overlay fills the cell and is drawn on top of
                                                // the thumbnail, so it gets touches first. A long
                                                // press opens the message dialog instead of only the
                                                // thumbnail's tap.
                                                Box(
                                                    Modifier
                                                        .matchParentSize()
                                                        .combinedClickable(
                                                            onLongClick = { contextMenuItem = mi },
                                                            onClick = { openItem(cat, mi) },
                                                        ),
                                                )
                                            }
                                        }
                                        // Pads a short last row with empty weighted spacers. A row
                                        // of one image gets two spacers, so that image still takes
                                        // a third of the width instead of stretching.
                                        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-image categories add one lazy item per media entry. The key combines
                        // category, message id and file id.
                        items.forEach { mi ->
                            item(key = "${cat}_${mi.id}_${mi.fileId}") {
                                // The row picks its icon and label from the category. Tap and long
                                // press behave as in the grid.
                                MediaRowItem(
                                    cat = cat,
                                    item = mi,
                                    onClick = { openItem(cat, mi) },
                                    onLongClick = { contextMenuItem = mi },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Context menu
    if (contextMenuItem != null) {
        // The item is copied into a local before the dialog is built, because the buttons clear
        // the state.
        val mi = contextMenuItem!!
        // Composed after the scaffold, so the dialog appears over the section list.
        AlertDialog(
            onDismissRequest = { contextMenuItem = null },
            title = { Text("Сообщение") },
            text = {
                Text(
                    mi.fileName.ifEmpty { mi.url.ifEmpty { "Открыть исходное сообщение в чате" } },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val id = mi.id
                    contextMenuItem = null
                    if (id.isNotEmpty()) onGotoMessage(chatId, id)
                }) { Text("Перейти к сообщению") }
            },
            dismissButton = {
                TextButton(onClick = { contextMenuItem = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Draws one section title with its item count and two arrow buttons. Each arrow is disabled and
 * drawn at 25% opacity when the section is already first or last.
 */
@Composable
internal fun SectionHeader(
    title: String,
    count: Int,
    canUp: Boolean,
    canDown: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
) {
    // The surfaceVariant background sets the header apart from the rows below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width, so the arrows stay at the right edge, for example
        // "Видео (4)".
        Text("$title ($count)", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // A disabled button ignores taps. The tint only mirrors that state visually.
        IconButton(onClick = onUp, modifier = Modifier.size(32.dp), enabled = canUp) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowUp,
                contentDescription = "Выше",
                tint = if (canUp) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
            )
        }
        // Same as the up button, but enabled unless the section is the last entry in the order.
        IconButton(onClick = onDown, modifier = Modifier.size(32.dp), enabled = canDown) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Ниже",
                tint = if (canDown) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
            )
        }
    }
}

/**
 * Draws one list row for a non-image item: a category emoji, a label, and the sender name when
 * present. The whole row takes both the tap and the long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MediaRowItem(
    cat: String,
    item: MediaItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Any category not named here, in practice files, gets the paperclip.
    val icon = when (cat) {
        "video" -> "🎥"
        "circle" -> "⚫"
        "voice" -> "🎤"
        "links" -> "🔗"
        else -> "📎"
    }
    // The order of the branches matters. A link always shows its url, even when fileName is set.
    // Other categories prefer the file name and fall back to a generic word for their type.
    val label = when {
        cat == "links" -> item.url
        item.fileName.isNotEmpty() -> item.fileName
        cat == "video" -> "Видео"
        cat == "circle" -> "Кружок"
        cat == "voice" -> "Голосовое"
        else -> "Файл"
    }
    // The clickable modifier comes before the padding, so the touch area includes the padding.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 28 dp width lines up the labels across rows whatever the emoji's width.
        Text(icon, modifier = Modifier.width(28.dp))
        Spacer(Modifier.width(8.dp))
        // The text column takes the remaining width, and both lines are cut to one line with an
        // ellipsis.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The sender line is omitted when the name is empty.
            if (item.senderName.isNotEmpty()) {
                Text(
                    item.senderName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Writes bytes to the shared Downloads folder and throws on failure; callers catch the exception
 * and show it in a toast. On API 29 and later it goes through MediaStore. Earlier versions write a
 * file directly and pick a free name.
 */
internal fun saveToDownloads(ctx: Context, filename: String, bytes: ByteArray) {
    val resolver = ctx.contentResolver
    // MediaStore.Downloads and IS_PENDING exist only from API 29, which is why the older path uses
    // direct file access.
    if (Build.VERSION.SDK_INT >= 29) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            // IS_PENDING set to 1 keeps the entry hidden from other apps while its bytes are still
            // being written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null uri from insert is turned into an exception so the caller reports the failure.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore insert failed")
        try {
            // The stream is closed by use even when write throws.
            val stream = resolver.openOutputStream(uri) ?: throw IllegalStateException("openOutputStream null")
            stream.use { it.write(bytes) }
        } catch (e: Exception) {
            // A failed write removes the half-created entry before rethrowing, so no empty pending
            // file is left behind.
            resolver.delete(uri, null, null)
            throw e
        }
        // Clearing the values means the update changes only the pending flag and leaves the name
        // and MIME type as inserted.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    } else {
        // On older versions the Downloads directory is created if it is missing.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        // fileInside rejects a name that resolves outside Downloads before anything is written.
        val first = fileInside(dir, filename)
        var target = first
        // For example, if "a.pdf" exists, "a (1).pdf" is tried next, then "a (2).pdf", until a
        // free name is found.
        var n = 1
        while (target.exists()) {
            // A name without an extension gets no trailing dot, so "notes" becomes "notes (1)".
            val ext = if (first.extension.isEmpty()) "" else "." + first.extension
            target = File(first.parentFile, "${first.nameWithoutExtension} (${n++})$ext")
        }
        // writeBytes creates or overwrites the chosen file. The loop above ensures it did not
        // exist when checked.
        target.writeBytes(bytes)
    }
}

/**
 * Resolves name inside dir and throws if the result lies outside it. Both paths are made canonical
 * first, so ".." segments and symlinks are resolved before the prefix check.
 */
private fun fileInside(dir: File, name: String): File {
    val base = dir.canonicalFile
    // For example, dir "/d" with name "x/../../y" resolves to "/y", which fails the check below.
    val target = File(base, name).canonicalFile
    // The separator is appended so a sibling such as "/d2/f" is not accepted as lying inside "/d".
    if (!target.path.startsWith(base.path + File.separator)) {
        throw IllegalArgumentException("Invalid file name: $name")
    }
    return target
}

/**
 * Loads and shows one square thumbnail: a small spinner while loading, the cropped bitmap on
 * success, or "?" when loading or decoding fails.
 */
@Composable
internal fun MediaThumb(fileId: String, onClick: () -> Unit) {
    // Both states are keyed by fileId, so a reused composable showing another item starts over
    // instead of showing the old bitmap.
    var bitmap by remember(fileId) { mutableStateOf<Bitmap?>(null) }
    var loading by remember(fileId) { mutableStateOf(true) }
    // The effect restarts for a new fileId and is cancelled when the thumbnail leaves composition.
    LaunchedEffect(fileId) {
        try {
            val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(fileId) }
            // decodeByteArray returns null for bytes it cannot decode, which leads to the "?"
            // branch.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {}
        // Set after both success and failure, so the spinner always ends.
        loading = false
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is only 16 dp so it fits small grid cells.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        } else if (bitmap != null) {
            // Crop fills the square cell and cuts off the edges of non-square images.
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Shown when the fetch threw or the bytes were not a decodable image.
            Text("?", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Full-screen pager over the given images, starting at initialIndex. It shows a page counter, the
 * current sender and a button that saves the current image to Downloads. Each page fetches and
 * decodes its own image.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FullScreenViewer(
    items: List<MediaItem>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // The context and scope are captured for the save action, which runs outside composition.
    val ctx = LocalContext.current
    val coScope = rememberCoroutineScope()
    // The page count is read from items.size, and the start page comes from the index openItem
    // computed.
    val pagerState = rememberPagerState(initialPage = initialIndex) { items.size }
    // The black backdrop dismisses the viewer on a tap.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
    ) {
        // Pages are composed on demand as the user swipes, and each loads its image on its own.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val item = items[page]
            // Keyed by fileId, so each page keeps its own bitmap and loading flag.
            var bitmap by remember(item.fileId) { mutableStateOf<Bitmap?>(null) }
            var loading by remember(item.fileId) { mutableStateOf(true) }
            // Runs on the IO dispatcher for the fetch and sets the bitmap back on the
            // composition's context.
            LaunchedEffect(item.fileId) {
                try {
                    // The bytes are fetched again for every page shown, separately from the
                    // thumbnail's fetch.
                    val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(item.fileId) }
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {}
                // Ends the spinner even on failure. A failed page is then left blank.
                loading = false
            }
            // This box has its own tap detector with an empty handler for taps on the page area.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center,
            ) {
                // A white spinner is used so it shows on the black backdrop.
                if (loading) {
                    CircularProgressIndicator(color = Color.White)
                } else if (bitmap != null) {
                    // Fit at full width keeps the whole image visible with its aspect ratio.
                    Image(
                        bitmap = bitmap!!.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
        }
        // Pages are zero-based, so the first page of 5 reads "1 / 5".
        Text(
            "${pagerState.currentPage + 1} / ${items.size}",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
            color = Color.White.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Placed like the player's close button, 40 dp from the top.
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 40.dp)) {
            Icon(imageVector = Icons.Default.Close, contentDescription = null, tint = Color.White)
        }
        // getOrNull guards against a current page outside the list.
        val current = items.getOrNull(pagerState.currentPage)
        if (current != null) {
            // The sender is drawn even when empty, which gives an empty text.
            Text(
                current.senderName,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
                color = Color.White.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The save button downloads the page on screen when tapped, not the page the viewer opened
        // on.
        IconButton(
            onClick = {
                val cur = items.getOrNull(pagerState.currentPage)
                if (cur != null) {
                    // The toasts run after the IO switches, back on the scope's context.
                    coScope.launch {
                        try {
                            val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(cur.fileId) }
                            // A missing file name becomes "image_<fileId>.jpg".
                            val name = cur.fileName.ifEmpty { "image_${cur.fileId}.jpg" }
                            // saveToDownloads does blocking I/O, so it runs on the IO dispatcher
                            // like the fetch.
                            withContext(Dispatchers.IO) { saveToDownloads(ctx, name, bytes) }
                            Toast.makeText(ctx, "Сохранено в Загрузки: $name", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // Fetch and save errors both end here and show the exception message.
                            Toast.makeText(ctx, "Ошибка скачивания: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp)
                .size(40.dp)
                .background(Color.Black.copy(alpha = 0.5f), CircleShape),
        ) {
            // The down arrow icon serves as the download symbol.
            Icon(imageVector = Icons.Default.KeyboardArrowDown, contentDescription = "Скачать", tint = Color.White)
        }
    }
}

/** Сдвигает раздел [cat] на [delta] и сохраняет новый порядок на сервере. */
internal fun moveMediaCategory(order: MutableState<List<String>>, scope: CoroutineScope, cat: String, delta: Int) {
    // Updates the on-screen order at once, then saves it in the background. A failed save is
    // ignored, so the local order can differ from the saved one until the next load.
    fun persistOrder(newOrder: List<String>) {
        order.value = newOrder
        scope.launch {
            try {
                withContext(Dispatchers.IO) { persistMediaOrder(newOrder) }
            } catch (e: Exception) {}
        }
    }

    // Swaps cat with the neighbour delta positions away. For example, with [images, video,
    // circle], move("video", -1) gives index 1 and target 0, which results in [video, images,
    // circle].
    fun move(cat: String, delta: Int) {
        // Works on a copy so the state receives a new list object and Compose sees the change.
        val list = order.value.toMutableList()
        val idx = list.indexOf(cat)
        val ni = idx + delta
        // An unknown category or a move past either end returns without changing or saving
        // anything.
        if (idx < 0 || ni < 0 || ni >= list.size) return
        // Only a swap is done, so a delta of more than 1 exchanges two distant sections rather
        // than shifting the ones between them.
        val tmp = list[idx]; list[idx] = list[ni]; list[ni] = tmp
        persistOrder(list)
    }
    // The nested helpers exist only inside this call, which runs the move once.
    move(cat, delta)
}

/** Открывает элемент галереи: изображения — в просмотрщике, файлы — в «Загрузки», ссылки — в браузере. */
internal fun openItem(
    context: Context,
    scope: CoroutineScope,
    data: MutableState<Map<String, List<MediaItem>>>,
    imgViewerList: MutableState<List<MediaItem>>,
    imgViewerIndex: MutableIntState,
    playerItem: MutableState<Pair<File, Boolean>?>,
    cat: String,
    item: MediaItem,
) {
    // Delegated locals write through to the screen's state holders, so assignments here change
    // what the screen draws.
    var fullScreenItems by imgViewerList
    var fullScreenIndex by imgViewerIndex
    var circlePlayerFile by playerItem
    // Any category not matched below, that is video and circle, falls to the player branch.
    when (cat) {
        "images" -> {
            // The viewer always receives the whole images list from the loaded data.
            fullScreenItems = data.value["images"] ?: emptyList()
            // The tapped item's position is found by message id. If it is not found, indexOfFirst
            // returns -1 and the viewer starts on page 0. If several items share an id, the first
            // one is used.
            fullScreenIndex = fullScreenItems.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        }
        "files" -> {
            // The file is fetched and saved without opening it. The toast reports the name used or
            // the error.
            scope.launch {
                try {
                    val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(item.fileId) }
                    // A missing file name becomes "file_<fileId>", with no extension.
                    val name = item.fileName.ifEmpty { "file_${item.fileId}" }
                    withContext(Dispatchers.IO) { saveToDownloads(context, name, bytes) }
                    Toast.makeText(context, "Сохранено в Загрузки: $name", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка скачивания: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        "links" -> {
            // The url comes only from the links parsing in toMediaItems.
            val url = item.url
            // A blank url does nothing and shows no message.
            if (url.isBlank()) return
            try {
                // If no activity can handle the url, startActivity throws and the toast below is
                // shown.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            }
        }
        "voice" -> {
            // The voice item's message id is used as the first argument, with the file id as
            // fallback when the id is empty.
            VoicePlayer.play(context, item.id.ifEmpty { item.fileId }, item.fileId, ApiClient.sessionToken)
        }
        else -> {
            // Video and circles are downloaded to the cache and played full screen
            scope.launch {
                // Any fetch, path or write failure ends in the playback error toast, and the
                // player state is left unchanged.
                try {
                    val bytes = withContext(Dispatchers.IO) { fetchMediaBytes(item.fileId) }
                    // The cache name comes from fileId, so the same item reuses and overwrites one
                    // file. A fileId that would resolve outside cacheDir makes fileInside throw.
                    val file = fileInside(context.cacheDir, "mg_${item.fileId}.mp4")
                    // The write runs on IO. The player is shown only after the file is complete.
                    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                    // Setting this state switches the screen to the player. The flag chooses the
                    // circular crop for circles.
                    circlePlayerFile = file to (cat == "circle")
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка воспроизведения: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
