/*
 * Builds the chat screen's top app bar in one of three layouts, chosen on every composition from
 * two shared boolean states: a search bar, a selection bar with bulk actions, or the normal
 * header. The class holds every state holder and callback these layouts need and passes them into
 * smaller helpers, each built as an object and then invoked. Other code switches the layout by
 * writing searchModeState or selectionModeState; because those are read here, the bar recomposes
 * into the matching layout. All three layouts use the theme's surface color for the container.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.TopicModel

/** Верхняя панель экрана чата: search / selection / default режим. */
internal class ChatScreenTopBar(
    private val searchModeState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>,
    private val searchResultsState: MutableState<List<ChatSearchResult>>,
    private val selectionModeState: MutableState<Boolean>,
    private val selectedIds: SnapshotStateList<String>,
    private val context: Context,
    private val multiSaveDialogState: MutableState<Boolean>,
    private val multiDeleteDialogState: MutableState<Boolean>,
    private val isDm: Boolean,
    private val onChatInfoClick: (String, String, String) -> Unit,
    private val chatId: String,
    private val chatName: String,
    private val chatType: String,
    private val peerUserIdState: MutableState<String?>,
    private val dmHeaderMenuOpenState: MutableState<Boolean>,
    private val headerSubtitleState: State<String>,
    private val scope: CoroutineScope,
    private val blockUserTargetState: MutableState<Pair<String, String>?>,
    private val onBack: () -> Unit,
    private val onSwitchToChat: (String, String, String) -> Unit,
    private val selfUserIdForBadge: String,
    private val onOpenChatSettings: (String, String, String, String) -> Unit,
    private val onCallClick: (String, String) -> Unit,
    private val chatPrivacyModeState: MutableState<String?>,
    private val isGpTopics: Boolean,
    private val canSeeBroadcastStats: Boolean,
    private val onOpenTopicStats: ((String) -> Unit)?,
    private val topicsListState: State<List<TopicModel>>,
    private val currentTopicIdValState: State<String?>,
    private val canManageAllowSaveState: MutableState<Boolean>,
    private val allowSaveState: MutableState<Boolean>,
    private val onVideoCallClick: ((String, String) -> Unit)?,
) : @Composable () -> Unit {
    // Reads .value from several State holders during composition, so Compose runs this again
    // whenever any of them changes. The helper objects are built anew on each run, not remembered.
    @Composable
    override fun invoke() {
        // Search is checked before selection, so if both flags are true the search bar wins. The
        // default header appears only when both flags are false. It reads the peer id, menu flag
        // and subtitle from state, and its lambdas open and close the DM menu by writing
        // dmHeaderMenuOpenState. A null onOpenTopicStats or onVideoCallClick is replaced with an
        // empty lambda, because ChatScreenTopAppBarContent takes non-null callbacks.
        when {
            // In search mode the input field and the clear action share the query state. The close
            // button gets the mode, query and results states together. X(...)() and with(X(...)) {
            // invoke() } both just call the helper's invoke.
            searchModeState.value -> TopAppBar(
                title = { ChatSearchField(searchQuery = searchQueryState) },
                navigationIcon = {
                    SearchCloseButton(searchModeState, searchQueryState, searchResultsState)()
                },
                actions = { with(SearchClearButton(searchQueryState)) { invoke() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
            // In selection mode the title shows a count taken from the selectedIds snapshot list,
            // so it updates as ids are added or removed. The bulk actions get only the context and
            // the multi-save and multi-delete dialog flags.
            selectionModeState.value -> TopAppBar(
                title = { SelectedCountText(selectedIds = selectedIds)() },
                navigationIcon = { SelectionCloseButton(selectedIds, selectionModeState)() },
                actions = { with(TopBarActions(context, multiSaveDialogState, multiDeleteDialogState)) { invoke() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
            else -> TopAppBar(
                title = {
                    ChatHeaderTitle(
                        isDm = isDm,
                        peerUserId = peerUserIdState.value,
                        dmHeaderMenuOpen = dmHeaderMenuOpenState.value,
                        onOpenMenu = { dmHeaderMenuOpenState.value = true },
                        onDismissMenu = { dmHeaderMenuOpenState.value = false },
                        onChatInfoClick = onChatInfoClick,
                        chatId = chatId,
                        chatName = chatName,
                        chatType = chatType,
                        subtitle = headerSubtitleState.value,
                        scope = scope,
                        context = context,
                        onUnblockPeer = { pid, ctx -> UnblockUserAction(pid, ctx).run() },
                        onOpenBlockDialog = BlockUserDialogAction(blockUserTargetState),
                    )
                },
                navigationIcon = { ChatBackButton(onBack = onBack) },
                actions = {
                    ChatScreenTopAppBarContent(
                        chatId = chatId,
                        chatName = chatName,
                        onSwitchToChat = onSwitchToChat,
                        chatType = chatType,
                        selfUserIdForBadge = selfUserIdForBadge,
                        onOpenChatSettings = onOpenChatSettings,
                        isDm = isDm,
                        context = context,
                        onCallClick = onCallClick,
                        chatPrivacyMode = chatPrivacyModeState,
                        searchMode = searchModeState,
                        searchQuery = searchQueryState,
                        isGpTopics = isGpTopics,
                        canSeeBroadcastStats = canSeeBroadcastStats,
                        onOpenTopicStats = onOpenTopicStats ?: {},
                        topicsList = topicsListState,
                        currentTopicIdVal = currentTopicIdValState,
                        canManageAllowSave = canManageAllowSaveState,
                        scope = scope,
                        allowSave = allowSaveState,
                        onVideoCallClick = onVideoCallClick ?: { _, _ -> },
                    )()
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        }
    }
}
