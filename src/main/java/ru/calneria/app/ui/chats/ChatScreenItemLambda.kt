/*
 * Renders one row of a chat message list by looking up items[index] and picking one of three
 * layouts: a system message row, an album bubble for a media group with more than one message, or
 * a regular swipeable message bubble flanked by save, info, forward and select buttons. Every
 * piece of screen state arrives through the constructor as State or MutableState holders and
 * callbacks. The lambdas built here write back into those holders (reply target, edit target,
 * selection, full-screen image URL, block target, read receipts). The owning screen reads them.
 * Grouping is computed from messages, while the row shown comes from items.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.api.ReadReceiptEntry

/**
 * LazyItemScope-лямбда одного элемента LazyColumn ленты чата.
 *
 * Рисует системное сообщение, альбом (несколько сообщений с общим mediaGroupId)
 * или обычный пузырь сообщения с кнопками сохранения/пересылки и отметкой выбора.
 */
class ChatScreenItemLambda(
    private val items: List<MessageItem>,
    private val onOpenChatSettings: (String, String, String?, String?) -> Unit,
    private val chatId: String,
    private val chatName: String,
    private val onOpenTopicsManagement: (String) -> Unit,
    private val messages: List<MessageItem>,
    private val selectedIds: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val recomposeSignal: State<Int>,
    private val fullscreenImageUrl: MutableState<String?>,
    private val context: Context,
    private val selectionMode: MutableState<Boolean>,
    private val onForwardMessage: (String, MessageItem) -> Unit,
    private val allowSave: MutableState<Boolean>,
    private val fileFolderDialogTarget: MutableState<MessageItem?>,
    private val isGroup: Boolean,
    private val onProfileClick: (String, String?) -> Unit,
    private val canSeeBroadcastStats: Boolean,
    private val replyToMessage: MutableState<MessageItem?>,
    private val viewModel: ChatViewModel,
    private val editingMessageId: MutableState<String?>,
    private val inputText: MutableState<String>,
    private val blockUserTarget: MutableState<Pair<String, String>?>,
    private val pinnedMessages: MutableState<List<PinnedMsg>>,
    private val pinnedIndex: MutableState<Int>,
    private val playingMsgId: State<String?>,
    private val playbackProgress: State<Float>,
    private val playbackCurrentMs: State<Int>,
    private val isVoicePlaying: State<Boolean>,
    private val allowedReactions: State<List<AllowedEmoji>>,
    private val memberTags: State<Map<String, String>>,
    private val participantCount: MutableState<Int>,
    private val readReceiptsList: MutableState<List<ReadReceiptEntry>>,
    private val readReceiptsForMessage: MutableState<String?>,
) {
    // Must be called with an index inside items, since items[index] throws otherwise.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val msg = items[index]
        // System messages get none of the selection highlight, action buttons or bubble gestures
        // used by the other branches.
        if (msg.isSystem) {
            // Unlike the two handlers below, this one is not wrapped in remember, so a new
            // instance is built on each composition of the item.
            val onSystemAction = DismissServiceHintCallback(scope)
            // The hint key maps to a settings tab and anchor (ChatSettingsKeyHandler).
            val onSystemTopicClick = remember(onOpenChatSettings, chatId, chatName) {
                // Keyed on the callback, chatId and chatName, so a new handler is built only when
                // one of them changes.
                ChatSettingsKeyHandler(onOpenChatSettings, chatId, chatName)
            }
            // Settings routes open their tab and anchor; topic routes open topic management.
            val onSystemContentAction = remember(onOpenChatSettings, chatId, chatName, onOpenTopicsManagement) {
                SystemMessageRouteHandler(onOpenChatSettings, chatId, chatName, onOpenTopicsManagement)
            }
            // The row receives all three handlers and decides which user action triggers each.
            SystemMessageRow(
                msg,
                onSystemAction,
                onSystemTopicClick,
                onSystemContentAction
            )
        } else {
            // Reading the counter here subscribes this item to it. Passing it as a remember key
            // forces the grouping below to be recomputed when the counter is bumped, even if
            // messages compares equal to its previous value.
            val recompose = recomposeSignal.value
            // Keeps the first message of each media group, in messages order, plus every ungrouped
            // message. For example, messages [a(g1), b(g1), c(no group), d(g2)] gives {a, c, d}.
            val existingIds = remember(messages, recompose) {
                val seen = mutableSetOf<String>()
                val unique = mutableListOf<MessageItem>()
                for (m in messages) {
                    val gid = m.mediaGroupId
                    if (gid != null) { if (seen.contains(gid)) continue; seen.add(gid) }
                    unique.add(m)
                }
                unique.map { it.id }.toSet()
            }
            // Reads the same counter again so this remember is invalidated together with
            // existingIds.
            val recompose2 = recomposeSignal.value
            // Maps each group id to its messages in list order and drops groups with a single
            // member. With the example above, g1 maps to [a, b], and g2 is dropped because it
            // holds only d.
            val mediaGroups = remember(messages, recompose2) {
                messages.filter { it.mediaGroupId != null }
                    .groupBy { it.mediaGroupId!! }
                    .filter { it.value.size > 1 }
            }
            // A grouped message that is not the first of its group, like b in the example, draws
            // nothing at all. Its group is already drawn as one album at the first sibling.
            if (msg.mediaGroupId != null && msg.id !in existingIds) {
                // Скрыта — сиблинг уже отрисован альбомом вместо неё.
            } else if (msg.mediaGroupId != null && mediaGroups[msg.mediaGroupId]?.size?.let { it > 1 } == true) {
                // The condition above guarantees the key is present and that the group holds at
                // least two messages. So a draws the album for both a and b.
                val groupMessages = mediaGroups[msg.mediaGroupId]!!
                val mine = msg.isMine
                // Built once for this item slot with no keys. It only stores the tapped URL in
                // fullscreenImageUrl for the screen to read.
                val onImageClick = remember {
                    { url: String -> fullscreenImageUrl.value = url }
                }
                val onOpenAlbum = MediaSaveHandler(scope, context)
                AlbumBubble(
                    messages = groupMessages,
                    isMine = mine,
                    onImageClick = onImageClick,
                    onOpenAlbum = onOpenAlbum,
                )
            } else {
                // Reading the SnapshotStateList during composition makes this row recompose when
                // the selection changes.
                val isSelected = selectedIds.contains(msg.id)
                // Selected rows get a primary tint at 12% alpha. The clickable is enabled only in
                // selection mode, so outside it the row does not handle taps. The toggle is built
                // with isSelected as captured at this composition and invoked immediately on
                // click.
                val rowModifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                        else Color.Transparent
                    )
                    .then(
                        Modifier.clickable(
                            enabled = selectionMode.value,
                            onClick = {
                                MessageSelectionToggle(
                                    isSelected = isSelected,
                                    selectedIds = selectedIds,
                                    msg = msg,
                                    context = context,
                                    selectionMode = selectionMode
                                )()
                            }
                        )
                    )
                // Own messages put their buttons left of the bubble and other users' messages put
                // them right of it. The selection icon comes last.
                Row(
                    modifier = rowModifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Action buttons are hidden whenever selection mode is on, for own messages
                    // here and for others below.
                    if (msg.isMine && !selectionMode.value) {
                        run {
                            val saveAllowed = allowSave.value
                            // Built on every composition and given the allowSave holder itself
                            // rather than the snapshot read above it.
                            val onSaveAction = SaveMessageAction(scope, allowSave, msg, chatId, context)
                            val onInfoAction = remember(msg) { { fileFolderDialogTarget.value = msg } }
                            val onForwardAction = remember(onForwardMessage, chatId, msg) {
                                { onForwardMessage(chatId, msg) }
                            }
                            // The select button starts selection mode with this message as the
                            // first selected id.
                            val onSelectAction = remember(msg) {
                                { selectedIds.add(msg.id); selectionMode.value = true }
                            }
                            FavForwardButtons(
                                allowSave = saveAllowed,
                                onSaveClick = onSaveAction,
                                onInfoClick = onInfoAction,
                                onForwardClick = onForwardAction,
                                onSelectClick = onSelectAction,
                            )
                        }
                    }
                    // weight(1f) lets the bubble take whatever width remains after the buttons and
                    // the selection icon.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Keyed on msg, so the lambda is rebuilt when the message value changes
                        // and always replies to the current message.
                        val bubbleOnReply = remember(msg) { { replyToMessage.value = msg } }
                        // The edit action receives the editing-id and input-text holders, so it
                        // can fill the input field for this message.
                        val bubbleOnEdit = remember(msg) { EditMessageAction(msg, editingMessageId, inputText) }
                        // Delete, hide, pin and react actions are not wrapped in remember and are
                        // reconstructed on each composition.
                        val bubbleOnDeleteRequest = DeleteMessageAction(viewModel, chatId, msg)
                        val bubbleOnHide = HideMessageAction(viewModel, msg)
                        // CompositionLocal values can only be read in composable scope, so the
                        // clipboard is taken here and captured by the lambda below.
                        val clipboard = LocalClipboardManager.current
                        // Copies msg.text as a plain AnnotatedString with no styling.
                        val bubbleOnCopy = remember(msg) {
                            { clipboard.setText(AnnotatedString(msg.text)) }
                        }
                        val bubbleOnImageClick = remember {
                            { url: String -> fullscreenImageUrl.value = url }
                        }
                        val bubbleOnProfile = remember(onProfileClick, msg) {
                            { onProfileClick(msg.senderId, msg.senderName) }
                        }
                        // Used for user ids found inside message content, so no display name is
                        // passed.
                        val bubbleOnProfileFromMessage = remember(onProfileClick) {
                            { userId: String -> onProfileClick(userId, null) }
                        }
                        // Only records the user id and name pair in blockUserTarget, and the
                        // screen acts on it from there.
                        val bubbleOnBlock = remember {
                            { userId: String, userName: String -> blockUserTarget.value = userId to userName }
                        }
                        val bubbleOnForward = remember(onForwardMessage, chatId, msg) { { onForwardMessage(chatId, msg) } }
                        // Receives the pinned list and index holders so the pin action can update
                        // them for this chat.
                        val bubbleOnPinFromMessage = RefreshPinnedAction(
                        scope = scope,
                        chatId = chatId,
                        pinnedMessages = pinnedMessages,
                        pinnedIndex = pinnedIndex
                    )
                        val bubbleOnReact = ToggleReactionAction(viewModel)
                        // All playback, reaction, tag and participant values are read with .value
                        // here, so a change to any of them recomposes this item. fetchReceipts
                        // builds a new LoadReadReceiptsAction on each call and runs it with the id
                        // of the message it is given.
                        SwipeableMessageBubble(
                            message = msg,
                            isGroupChat = isGroup,
                            chatId = chatId,
                            onReply = bubbleOnReply,
                            onEdit = bubbleOnEdit,
                            onDeleteRequest = bubbleOnDeleteRequest,
                            onHide = bubbleOnHide,
                            onCopy = bubbleOnCopy,
                            onImageClick = bubbleOnImageClick,
                            onProfileClick = bubbleOnProfile,
                            onProfileClickFromMessage = bubbleOnProfileFromMessage,
                            onBlock = bubbleOnBlock,
                            onForward = bubbleOnForward,
                            onPinFromMessage = bubbleOnPinFromMessage,
                            playingMsgId = playingMsgId.value,
                            playbackProgress = playbackProgress.value,
                            playbackCurrentMs = playbackCurrentMs.value,
                            isVoicePlaying = isVoicePlaying.value,
                            allowedChatReactions = allowedReactions.value,
                            onReact = bubbleOnReact,
                            memberTags = memberTags.value,
                            participantCount = participantCount.value,
                            fetchReceipts = {
                                LoadReadReceiptsAction(
                                    scope = scope,
                                    readReceiptsList = readReceiptsList,
                                    readReceiptsForMessage = readReceiptsForMessage,
                                )(it.id)
                            },
                            canSeeChannelStats = canSeeBroadcastStats,
                        )
                    }
                    // Mirrors the block above for other users' messages, placing the same buttons
                    // to the right of the bubble.
                    if (!msg.isMine && !selectionMode.value) {
                        run {
                            val saveAllowed = allowSave.value
                            val onSaveAction = SaveMessageAction(scope, allowSave, msg, chatId, context)
                            val onInfoAction = remember(msg) { { fileFolderDialogTarget.value = msg } }
                            val onForwardAction = remember(onForwardMessage, chatId, msg) {
                                { onForwardMessage(chatId, msg) }
                            }
                            val onSelectAction = remember(msg) {
                                { selectedIds.add(msg.id); selectionMode.value = true }
                            }
                            FavForwardButtons(
                                allowSave = saveAllowed,
                                onSaveClick = onSaveAction,
                                onInfoClick = onInfoAction,
                                onForwardClick = onForwardAction,
                                onSelectClick = onSelectAction,
                            )
                        }
                    }
                    // In selection mode a check icon replaces the buttons: filled and
                    // primary-tinted when selected, otherwise an empty circle.
                    if (selectionMode.value) {
                        Icon(
                            imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = null,
                            modifier = Modifier
                                .size(20.dp)
                                .padding(end = 4.dp),
                            tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
