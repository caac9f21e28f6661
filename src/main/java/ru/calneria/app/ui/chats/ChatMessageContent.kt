/*
 * Draws one message row: an optional sender name, then a bubble holding a reply preview, linkified
 * text, attachment thumbnails and dmLineContent, then a row of reaction chips. Selection, the
 * visible attachment list and all actions come from the caller; the row keeps no state and only
 * reports taps through its callbacks. ChatMessageContent stores one complete argument set, and its
 * invoke composes chatMessageContent with those values.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.ui.theme.BubbleSent
import ru.calneria.app.ui.theme.bubbleSentOn

/**
 * Holds every argument of one chatMessageContent call, so the same call can be composed again
 * later. The fields are never reassigned after construction.
 */
class ChatMessageContent(
    private val `$item`: MessageItem,
    private val `$isMine`: Boolean,
    private val `$myUserId`: String,
    private val `$onAction`: () -> Unit,
    private val `$onLongPress`: () -> Unit,
    private val `$onReply`: () -> Unit,
    private val `$onForward`: () -> Unit,
    private val `$onSelect`: (String) -> Unit,
    private val `$onOpen`: () -> Unit,
    private val `$onMedia`: (String) -> Unit,
    private val `$onHideAlbum`: (String, String) -> Unit,
    private val `$onHideMessage`: () -> Unit,
    private val `$onDismiss`: () -> Unit,
    private val `$chatId`: String,
    private val `$bubbleWidth`: Float,
    private val `$index`: Int,
    private val `$selected`: Boolean,
    private val `$visibleAttachments`: List<String>,
    private val `$dmLineContent`: @Composable () -> Unit,
    private val `$userNames`: Map<String, String>,
    private val `$msgBubbleRadius`: Int,
    private val `$onSenderClick`: (String) -> Unit,
    private val `$showSender`: Boolean,
    private val `$onReactionClick`: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Arguments are positional and must stay in chatMessageContent's parameter order.
        chatMessageContent(
        `$item`, `$isMine`, `$myUserId`, `$onAction`, `$onLongPress`, `$onReply`, `$onForward`, `$onSelect`, `$onOpen`, `$onMedia`, `$onHideAlbum`, `$onHideMessage`, `$onDismiss`, `$chatId`, `$bubbleWidth`, `$index`, `$selected`, `$visibleAttachments`, `$dmLineContent`, `$userNames`, `$msgBubbleRadius`, `$onSenderClick`, `$showSender`, `$onReactionClick`)
    }
}

/**
 * Строка сообщения: имя отправителя, пузырь с ответом, текстом и вложениями, реакции под ним.
 * Нажатие открывает сообщение (в выбранной строке снимает выбор), долгое — меню действий.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun chatMessageContent(
    item: MessageItem,
    isMine: Boolean,
    myUserId: String,
    onAction: () -> Unit,
    onLongPress: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onSelect: (String) -> Unit,
    onOpen: () -> Unit,
    onMedia: (String) -> Unit,
    onHideAlbum: (String, String) -> Unit,
    onHideMessage: () -> Unit,
    onDismiss: () -> Unit,
    chatId: String,
    bubbleWidth: Float,
    index: Int,
    selected: Boolean,
    visibleAttachments: List<String>,
    dmLineContent: @Composable () -> Unit,
    userNames: Map<String, String>,
    msgBubbleRadius: Int,
    onSenderClick: (String) -> Unit,
    showSender: Boolean,
    onReactionClick: (String) -> Unit,
) {
    // One color covers the reply line and the main text, so both contrast with the bubble
    // background picked below.
    val textColor = if (isMine) bubbleSentOn else MaterialTheme.colorScheme.onSurface
    // The outer column spans the full width, so the tap area and the selection tint cover the
    // whole line, while the alignment pushes own messages to the end.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .combinedClickable(onClick = { if (selected) onSelect(item.id) else onOpen() }, onLongClick = onLongPress)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start,
    ) {
        // The name is looked up in userNames by senderId and falls back to item.senderName when
        // that id has no entry.
        if (showSender && !isMine) {
            Text(
                userNames[item.senderId] ?: item.senderName,
                Modifier.clickable { onSenderClick(item.senderId) },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Bubble width is capped at bubbleWidth dp, so 280f gives at most 280.dp; corner radius
        // comes from msgBubbleRadius in dp.
        Column(
            Modifier.widthIn(max = bubbleWidth.dp)
                .background(if (isMine) Color(BubbleSent.toULong()) else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(msgBubbleRadius.dp))
                .padding(8.dp)
        ) {
            // Drawn only when replyToText is non-null; with a null author the line reads "↩ : "
            // followed by the quoted text, cut to one line.
            item.replyToText?.let { Text("↩ ${item.replyToAuthor.orEmpty()}: $it", color = textColor, style = MaterialTheme.typography.bodySmall, maxLines = 1) }
            // Empty text skips LinkifiedText; a tapped mention goes to onSenderClick, the same
            // callback as the sender name.
            if (item.text.isNotEmpty()) LinkifiedText(item.text, color = textColor, mentions = item.mentions, onMentionClick = onSenderClick)
            // Draws only the ids in visibleAttachments, in list order, and each thumbnail tap
            // passes its own fileId to onMedia.
            visibleAttachments.forEach { fileId -> MediaThumb(fileId) { onMedia(fileId) } }
            dmLineContent()
        }
        // A null or empty reaction list draws no row; each chip shows display and count, such as
        // "x 3", and a tap passes its emojiId.
        item.reactions?.takeIf { it.isNotEmpty() }?.let { reactions ->
            Row {
                reactions.forEach { r ->
                    Text("${r.display} ${r.count}", Modifier.clickable { onReactionClick(r.emojiId) }.padding(4.dp))
                }
            }
        }
    }
}
