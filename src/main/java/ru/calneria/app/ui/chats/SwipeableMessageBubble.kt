/*
 * Draws one chat message as a bubble that follows a rightward drag and triggers a reply past a
 * threshold, with a tap menu of message actions; the file also holds an album bubble and a column
 * of side buttons. SwipeableMessageBubble keeps only transient UI state: the drag offset, the
 * menu, the reaction picker and the delete dialog. Every data change goes back through the
 * callbacks or is launched in its coroutine scope via helpers such as togglePin or
 * saveMediaToDownloads. Attachments are drawn by MessageBody, which picks one kind of content by a
 * fixed order of checks. Voice playback state comes from outside, so only the message whose id
 * equals playingMsgId shows live progress.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.widget.Toast
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.broadcast.BroadcastInlineStats
import ru.calneria.app.ui.polls.MessagePolls
import ru.calneria.app.ui.polls.withoutPollMarkers
import ru.calneria.app.ui.theme.BubbleSent
import ru.calneria.app.ui.theme.bubbleSentOn
import ru.calneria.app.util.formatMessageTime

/**
 * Пузырь сообщения: свайп вправо — ответ, нажатие — меню действий
 * (ответ, реакция, пересылка, копирование, избранное, сохранение, правка, закрепление, удаление).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SwipeableMessageBubble(
    message: MessageItem,
    isGroupChat: Boolean,
    chatId: String,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onDeleteRequest: () -> Unit,
    onHide: () -> Unit,
    onCopy: () -> Unit,
    onImageClick: (String) -> Unit,
    onProfileClick: () -> Unit,
    onProfileClickFromMessage: (String) -> Unit,
    onBlock: (String, String) -> Unit,
    onForward: () -> Unit,
    onPinFromMessage: () -> Unit,
    playingMsgId: String?,
    playbackProgress: Float,
    playbackCurrentMs: Int,
    isVoicePlaying: Boolean,
    allowedChatReactions: List<AllowedEmoji>,
    onReact: (String, String) -> Unit,
    memberTags: Map<String, String>,
    participantCount: Int,
    fetchReceipts: (MessageItem) -> Unit,
    canSeeChannelStats: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    var reactionsOpen by remember { mutableStateOf(false) }
    var deleteDialog by remember { mutableStateOf(false) }
    // Horizontal offset of the bubble in pixels, kept between 0 and 160 by the drag handler and
    // reset to 0 when a drag ends or is cancelled.
    var dragX by remember { mutableFloatStateOf(0f) }
    val mine = message.isMine
    val bubbleColor = if (mine) Color(BubbleSent.toULong()) else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (mine) bubbleSentOn else MaterialTheme.colorScheme.onSurface

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            // Свайп вправо дальше 80 px — ответ на сообщение.
            .pointerInput(message.id) {
                // Keyed on message.id, so the detector restarts when the slot shows a different
                // message. Example: a 100 px drag ends with dragX 100, which is over 80, so
                // onReply fires. A 60 px drag just snaps back. Dragging left never goes below 0.
                detectHorizontalDragGestures(
                    onDragEnd = { if (dragX > 80f) onReply(); dragX = 0f },
                    onDragCancel = { dragX = 0f },
                ) { _, dx -> dragX = (dragX + dx).coerceIn(0f, 160f) }
            },
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Only this column moves with dragX. The outer Box stays in place and keeps the bubble
        // aligned to the end for own messages and to the start for others.
        Column(
            modifier = Modifier
                .offset { IntOffset(dragX.roundToInt(), 0) }
                .widthIn(max = 300.dp)
                .background(bubbleColor, RoundedCornerShape(12.dp))
                // Долгое нажатие на тексте выделяет его, поэтому меню открывается и по нажатию.
                .combinedClickable(onClick = { menuOpen = true }, onLongClick = { menuOpen = true })
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            if (isGroupChat && !mine) {
                // In groups, another sender's name uses the per-chat nickname when present. A
                // member tag from memberTags is appended after " · ". Tapping the name opens that
                // profile.
                val name = message.senderPerChatNickname ?: message.senderName
                val tag = memberTags[message.senderId]
                Text(
                    text = if (tag != null) "$name · $tag" else name,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onProfileClick),
                )
            }
            message.forwardedFromName?.let {
                Text("Переслано от $it", fontSize = 12.sp, color = textColor.copy(alpha = 0.7f))
            }
            // The reply preview is keyed on replyTo. Author and text fall back to "" when only the
            // id is known.
            if (message.replyTo != null) {
                Column(
                    Modifier
                        .padding(bottom = 4.dp)
                        .background(textColor.copy(alpha = 0.08f), RoundedCornerShape(6.dp))
                        .padding(6.dp),
                ) {
                    Text(message.replyToAuthor.orEmpty(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = textColor)
                    Text(message.replyToText.orEmpty(), fontSize = 12.sp, maxLines = 2, color = textColor)
                }
            }
            MessageBody(message, textColor, playingMsgId, playbackProgress, playbackCurrentMs, isVoicePlaying, onImageClick)
            // Sticker text is skipped here because MessageBody already draws it as the large
            // glyph. The visible text has poll markers removed by withoutPollMarkers, while
            // MessagePolls receives the raw text. If the text is nothing but markers, only the
            // polls render.
            if (message.text.isNotEmpty() && message.messageType != "sticker") {
                val shownText = withoutPollMarkers(message.text)
                if (shownText.isNotEmpty()) LinkifiedText(
                    text = shownText,
                    color = textColor,
                    mentions = message.mentions,
                    onMentionClick = onProfileClickFromMessage,
                )
                MessagePolls(message.text)
            }
            val reactions = message.reactions.orEmpty()
            if (reactions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 4.dp)) {
                    reactions.forEach { r ->
                        val my = r.emojiId in message.myReactions.orEmpty()
                        Text(
                            text = "${r.display} ${r.count}",
                            fontSize = 13.sp,
                            color = textColor,
                            modifier = Modifier
                                .background(
                                    if (my) MaterialTheme.colorScheme.primary.copy(alpha = 0.3f) else textColor.copy(alpha = 0.1f),
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { onReact(message.id, r.emojiId) }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (message.isPinned) Text("📌", fontSize = 11.sp)
                // The view counter and the inline stats block below both require stats permission
                // and a published broadcast.
                if (canSeeChannelStats && message.broadcastPublishedAt != null) {
                    Text("👁 ${message.readByCount}", fontSize = 11.sp, color = textColor.copy(alpha = 0.7f))
                }
                Text(formatMessageTime(message.sentAt), fontSize = 11.sp, color = textColor.copy(alpha = 0.7f))
                if (mine) {
                    // ✓ — доставлено, ✓✓ — прочитано; в группе по нажатию — кто прочитал.
                    val read = message.readAt != null || message.readByCount > 0
                    Text(
                        text = if (read) "✓✓" else "✓",
                        fontSize = 11.sp,
                        color = textColor.copy(alpha = 0.7f),
                        modifier = if (isGroupChat && participantCount > 2) {
                            // Receipts are only fetchable by tap in groups with more than two
                            // participants.
                            Modifier.clickable { fetchReceipts(message) }
                        } else Modifier,
                    )
                }
            }
            // Охват поста канала: просмотры здесь и всего, с подписанными чатами.
            if (canSeeChannelStats && message.broadcastPublishedAt != null) {
                // Stats are requested for the source message when the post was republished,
                // otherwise for this message's own id.
                BroadcastInlineStats(message.broadcastSourceMessageId ?: message.id)
            }
        }

        // The menu has two contents, the action list and the reaction row, switched by
        // reactionsOpen. Dismissing resets both flags, so the next open always starts at the
        // action list.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false; reactionsOpen = false }) {
            if (reactionsOpen) {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    allowedChatReactions.forEach { e ->
                        Text(
                            text = e.display,
                            fontSize = 22.sp,
                            modifier = Modifier
                                .clickable { menuOpen = false; reactionsOpen = false; onReact(message.id, e.emojiId) }
                                .padding(6.dp),
                        )
                    }
                }
            } else {
                DropdownMenuItem(text = MenuReplyText, onClick = { menuOpen = false; onReply() })
                if (allowedChatReactions.isNotEmpty()) {
                    // This item does not close the menu. It swaps the menu content to the reaction
                    // row above, and choosing an emoji there closes both.
                    DropdownMenuItem(text = MenuReactionText, onClick = { reactionsOpen = true })
                }
                DropdownMenuItem(text = MenuForwardText, onClick = { menuOpen = false; onForward() })
                // Copy and add-to-favorites only appear for messages with non-empty text.
                if (message.text.isNotEmpty()) {
                    DropdownMenuItem(text = MenuCopyAllText, onClick = { menuOpen = false; onCopy() })
                    DropdownMenuItem(text = MenuAddToFavoritesText, onClick = {
                        menuOpen = false
                        scope.launch { saveMessageToFavorites(message, context) }
                    })
                }
                // Saving runs in the bubble's scope, so it is tied to this bubble staying in
                // composition.
                message.media?.let { media ->
                    DropdownMenuItem(text = MenuSaveText, onClick = {
                        menuOpen = false
                        scope.launch { saveMediaToDownloads(media, context) }
                    })
                }
                // Editing is offered only for the user's own plain text messages.
                if (mine && message.messageType == "text") {
                    DropdownMenuItem(text = MenuEditText, onClick = { menuOpen = false; onEdit() })
                }
                // The label comes from PinMessageLabel(message). togglePin receives
                // onPinFromMessage as its callback.
                DropdownMenuItem(text = { PinMessageLabel(message) }, onClick = {
                    menuOpen = false
                    scope.launch { togglePin(chatId, message, context, onPinFromMessage) }
                })
                DropdownMenuItem(text = { Text("Удалить") }, onClick = { menuOpen = false; deleteDialog = true })
                // Block and unblock apply only to other people's messages in group chats. Which
                // one appears depends on whether the sender id is in TransportManager.blockedSet
                // at composition time.
                if (!mine && isGroupChat) {
                    if (message.senderId in TransportManager.blockedSet) {
                        DropdownMenuItem(text = { Text("Разблокировать") }, onClick = {
                            menuOpen = false
                            scope.launch { unblockSender(message, context) }
                        })
                    } else {
                        DropdownMenuItem(text = BlockUserText, onClick = {
                            menuOpen = false
                            onBlock(message.senderId, message.senderName)
                        })
                    }
                }
            }
        }
    }

    // For the user's own message the dialog offers delete for everyone, hide for me and cancel.
    // For anyone else's message the confirm slot is empty, leaving only hide and the
    // ChatScreenLambda17 button, which just closes the dialog.
    if (deleteDialog) {
        // Чужое сообщение можно скрыть только у себя.
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            text = DeleteMessageQuestionText,
            confirmButton = {
                if (mine) TextButton(onClick = { deleteDialog = false; onDeleteRequest() }, content = DeleteForEveryoneText)
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { deleteDialog = false; onHide() }, content = DeleteForMeText)
                    TextButton(onClick = { deleteDialog = false }, content = ChatScreenLambda17)
                }
            },
        )
    }
}

/** Вложение сообщения: фото, файл, голосовое, кружок или стикер. */
@Composable
private fun MessageBody(
    message: MessageItem,
    textColor: Color,
    playingMsgId: String?,
    playbackProgress: Float,
    playbackCurrentMs: Int,
    isVoicePlaying: Boolean,
    onImageClick: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val voice = message.voice
    val media = message.media
    val circle = message.circle
    // Checks run in order and only the first match is drawn: sticker, voice, circle, image media,
    // then any other media. A message with both voice and media shows only the voice player.
    when {
        message.messageType == "sticker" -> Text(message.text.ifEmpty { "🖼" }, fontSize = 48.sp)
        voice != null -> {
            val isCurrent = playingMsgId == message.id
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Playback uses the voice id, or its url when the id is empty, together with the
                // saved transport token.
                IconButton(onClick = {
                    VoicePlayer.play(context, message.id, voice.id.ifEmpty { voice.url }, TransportManager.savedToken)
                }) { PlayPauseIcon(isCurrent, isVoicePlaying, message) }
                Column(Modifier.widthIn(min = 120.dp, max = 180.dp)) {
                    // An empty waveform is drawn as 24 flat bars at 0.4. Progress and seeking are
                    // live only for the message that is currently playing.
                    VoiceWaveform(
                        waveform = voice.waveform.ifEmpty { List(24) { 0.4f } },
                        progress = if (isCurrent) playbackProgress else 0f,
                        onSeek = if (isCurrent) { f -> VoicePlayer.seekTo(f) } else null,
                    )
                    val ms = if (isCurrent) playbackCurrentMs else voice.durationMs
                    // Example: 75_500 ms gives 75_500 / 60_000 = 1 minute and 75_500 / 1000 % 60 =
                    // 15 seconds, shown as "1:15".
                    Text("%d:%02d".format(ms / 60_000, ms / 1000 % 60), fontSize = 11.sp, color = textColor)
                }
            }
        }
        circle != null -> {
            // The downloaded file is remembered per message id. Null means the label with the
            // duration is shown instead of the player.
            var file by remember(message.id) { mutableStateOf<java.io.File?>(null) }
            val f = file
            if (f == null) {
                Text(
                    "⭕ Кружок ${circle.durationMs / 1000} с",
                    color = textColor,
                    modifier = Modifier.clickable {
                        // Tapping downloads the bytes into cacheDir as circle_<message id>.mp4 and
                        // then switches to the player. Cancellation is rethrown, so leaving the
                        // screen mid-download shows no error toast, while any other failure does.
                        scope.launch {
                            runCatching {
                                val target = java.io.File(context.cacheDir, "circle_${message.id}.mp4")
                                writeBytesToFile(target, downloadCircleBytes(circle))
                                file = target
                            }.onFailure { e ->
                                if (e is CancellationException) throw e
                                Toast.makeText(context, "Не удалось загрузить кружок", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                )
            } else {
                // When playback completes, file is set back to null. The label returns, and a
                // later tap downloads and writes the file again.
                CircleVideoPlayer(
                    file = f,
                    playing = true,
                    isLooping = false,
                    muted = false,
                    modifier = Modifier.size(200.dp),
                    onCompletion = { file = null },
                )
            }
        }
        // Images are not previewed inline. Tapping the name passes the media id to onImageClick.
        media != null && media.mimeType.startsWith("image/") -> Text(
            "📷 ${media.filename}",
            color = textColor,
            modifier = Modifier.clickable { onImageClick(media.id) },
        )
        // The size is narrowed to Int before formatFileSize. Tapping the row saves the file
        // instead of opening it.
        media != null -> Text(
            "📄 ${media.filename} · ${formatFileSize(media.size.toInt())}",
            color = textColor,
            modifier = Modifier.clickable { scope.launch { saveMediaToDownloads(media, context) } },
        )
    }
}

/** Альбом: фото с общим mediaGroupId одним пузырём. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AlbumBubble(
    messages: List<MessageItem>,
    isMine: Boolean,
    onImageClick: (String) -> Unit,
    onOpenAlbum: (String) -> Unit,
) {
    // isMine only sets the alignment. The album background is surfaceVariant for everyone.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(6.dp),
        ) {
            // Нажатие — просмотр, долгое нажатие — сохранить фото.
            messages.mapNotNull { it.media }.forEach { media ->
                Text(
                    "📷 ${media.filename}",
                    modifier = Modifier
                        .combinedClickable(onClick = { onImageClick(media.id) }, onLongClick = { onOpenAlbum(media.id) })
                        .padding(4.dp),
                )
            }
            // Album messages without media add no row. Only the first non-empty text among them is
            // shown, as a single caption.
            messages.firstOrNull { it.text.isNotEmpty() }?.let { Text(it.text) }
        }
    }
}

/** Кнопки рядом с пузырём: в избранное, в папку, переслать, выбрать. */
@Composable
internal fun FavForwardButtons(
    allowSave: Boolean,
    onSaveClick: () -> Unit,
    onInfoClick: () -> Unit,
    onForwardClick: () -> Unit,
    onSelectClick: () -> Unit,
) {
    // Compact 28 dp buttons with 16 dp icons. Only the save button can be disabled, through
    // allowSave.
    Column {
        IconButton(onClick = onSaveClick, enabled = allowSave, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Bookmark, contentDescription = "В избранное", modifier = Modifier.size(16.dp))
        }
        IconButton(onClick = onInfoClick, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Folder, contentDescription = "В папку избранного", modifier = Modifier.size(16.dp))
        }
        IconButton(onClick = onForwardClick, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.Forward, contentDescription = "Переслать", modifier = Modifier.size(16.dp))
        }
        IconButton(onClick = onSelectClick, modifier = Modifier.size(28.dp)) {
            Icon(Icons.Default.CheckCircle, contentDescription = "Выбрать", modifier = Modifier.size(16.dp))
        }
    }
}
