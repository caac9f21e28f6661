package ru.calneria.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import ru.calneria.app.data.api.MessageItem

/**
 * Holds every argument of one chatMessageContent call, so the same call can be replayed later with
 * a fresh Composer and Int value. The fields are never reassigned after construction.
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
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
    private val `$default`: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) {
        // Arguments are positional and must stay in chatMessageContent's parameter order.
        // $changed, $changed1, $changed2 and $default are passed through unchanged.
        chatMessageContent(
        `$item`, `$isMine`, `$myUserId`, `$onAction`, `$onLongPress`, `$onReply`, `$onForward`, `$onSelect`, `$onOpen`, `$onMedia`, `$onHideAlbum`, `$onHideMessage`, `$onDismiss`, `$chatId`, `$bubbleWidth`, `$index`, `$selected`, `$visibleAttachments`, `$dmLineContent`, `$userNames`, `$msgBubbleRadius`, `$onSenderClick`, `$showSender`, `$onReactionClick`, `$changed`, `$changed1`, `$changed2`, `$default`, p0, p1)
    }
}
