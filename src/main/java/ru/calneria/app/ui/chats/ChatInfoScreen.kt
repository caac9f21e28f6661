package ru.calneria.app.ui.chats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatMember
import ru.calneria.app.data.api.ChatRoleInfo
import ru.calneria.app.data.api.UserSearchResult
import ru.calneria.app.transport.TransportManager

/**
 * Сведения о чате: звук и дружба, медиа, подписки канала, «печатает», никнейм в чате, участники с
 * ролями и модерацией, ссылки администрирования, выход, удаление и вступление.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatInfoScreen(
    chatId: String,
    chatName: String,
    chatType: String,
    onBack: () -> Unit,
    onUserClick: (userId: String, name: String) -> Unit,
    onMediaGallery: (chatId: String, mediaType: String) -> Unit,
    onChatRoles: () -> Unit,
    onChatAdminLog: () -> Unit,
    onChatBans: () -> Unit,
    onChatMutes: () -> Unit,
    onChatSettings: () -> Unit,
    onSubscriptionsOutgoing: (chatId: String) -> Unit,
    onSubscriptionsIncoming: (chatId: String) -> Unit,
    onSubmitJoinRequest: (privacyMode: String) -> Unit = {},
    onChatLeft: () -> Unit = onBack,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val isGroupChat = chatType != "direct"
    val selfId = TransportManager.savedUserId.orEmpty()

    val showMuteSheet = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val otherUserId = remember { mutableStateOf<String?>(null) }
    val isFriend = remember { mutableStateOf(false) }
    val photoCount = remember { mutableIntStateOf(0) }
    val fileCount = remember { mutableIntStateOf(0) }
    val canSubscribeExternalBroadcast = remember { mutableStateOf(false) }
    val canSeeBroadcastStats = remember { mutableStateOf(false) }
    val pcnOwnerId = remember { mutableStateOf<String?>(null) }
    val privacyMode = remember { mutableStateOf("") }
    val pcnAllowed = remember { mutableStateOf(false) }
    val pcnMyNickname = remember { mutableStateOf("") }
    val pcnSaving = remember { mutableStateOf(false) }
    val members = remember { mutableStateOf<List<ChatMember>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val roles = remember { mutableStateOf<List<ChatRoleInfo>>(emptyList()) }
    val userRoles = remember { mutableStateOf<Map<String, List<String>>>(emptyMap()) }
    val mutedUsers = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val bannedUsers = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showAddMemberSheet = remember { mutableStateOf(false) }
    val removeMemberTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val memberRolesTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val modActionTarget = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showCreateRoleSheet = remember { mutableStateOf(false) }
    val deleteRoleTarget = remember { mutableStateOf<ChatRoleInfo?>(null) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val isOwner = pcnOwnerId.value != null && pcnOwnerId.value == selfId
    val isMember = members.value.any { it.userId == selfId }

    val refreshMembers: suspend () -> Unit = {
        members.value = try { ApiEndpoints.getChatMembers(chatId) } catch (_: Exception) { emptyList() }
        loaded.value = true
        if (!isGroupChat) otherUserId.value = members.value.firstOrNull { it.userId != selfId }?.userId
    }
    val refreshRoles: suspend () -> Unit = {
        try {
            roles.value = ApiEndpoints.chatRolesList(chatId)
            userRoles.value = members.value.associate { it.userId to ApiEndpoints.chatUserRolesList(chatId, it.userId) }
        } catch (_: Exception) {
        }
    }
    val refreshModeration: suspend () -> Unit = {
        try {
            mutedUsers.value = ApiEndpoints.listChatMutes(chatId)
            bannedUsers.value = ApiEndpoints.listChatBans(chatId)
        } catch (_: Exception) {
        }
    }

    LaunchedEffect(chatId) {
        try {
            val info = fetchChatInfo(chatId)
            pcnOwnerId.value = info["owner_user_id"]?.jsonPrimitive?.contentOrNull
            pcnAllowed.value = info["allow_per_chat_nickname"]?.jsonPrimitive?.booleanOrNull ?: false
            pcnMyNickname.value = info["per_chat_nickname"]?.jsonPrimitive?.contentOrNull.orEmpty()
            privacyMode.value = info["privacy_mode"]?.jsonPrimitive?.contentOrNull.orEmpty()
        } catch (_: Exception) {
        }
        canSubscribeExternalBroadcast.value = chatType == "channel" && pcnOwnerId.value == selfId
        canSeeBroadcastStats.value = canSubscribeExternalBroadcast.value
        refreshMembers()
        try { isMuted.value = ApiEndpoints.getMuteStatus(chatId).muted } catch (_: Exception) {}
        otherUserId.value?.let { uid -> try { isFriend.value = ApiEndpoints.checkFriend(uid).isFriend } catch (_: Exception) {} }
        try {
            val media = fetchChatMedia(chatId)
            photoCount.intValue = listOf("images", "video").sumOf { media[it]?.jsonArray?.size ?: 0 }
            fileCount.intValue = media["files"]?.jsonArray?.size ?: 0
        } catch (_: Exception) {
        }
        if (isGroupChat && pcnOwnerId.value == selfId) {
            refreshRoles()
            refreshModeration()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Информация") }, navigationIcon = { IconButton(onClick = onBack, content = BackIcon) })
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(80.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
                            .clickable(enabled = !isGroupChat && otherUserId.value != null) {
                                otherUserId.value?.let { onUserClick(it, chatName) }
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(chatName.take(1).uppercase(), style = MaterialTheme.typography.headlineMedium) }
                    Spacer(Modifier.height(8.dp))
                    Text(chatName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    Text(
                        when (chatType) {
                            "direct" -> "Личный чат"
                            "channel" -> "Канал · подписчиков: ${members.value.size}"
                            else -> "Группа · участников: ${members.value.size}"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            item { ChatInfoScreenItem(isGroupChat, showMuteSheet, isMuted, otherUserId, scope, ctx, isFriend)(this) }
            item { MediaCardItem(onMediaGallery, chatId, photoCount, fileCount) }
            if (chatType == "channel" && isOwner) {
                item {
                    with(SubscriptionsCardItem(onSubscriptionsOutgoing, chatId, onSubscriptionsIncoming, canSubscribeExternalBroadcast, canSeeBroadcastStats)) { Content() }
                }
            }
            item { TypingCardItem(chatId) }
            if (isGroupChat && isMember) {
                item { PerChatNicknameItem(pcnOwnerId, pcnAllowed, pcnMyNickname, pcnSaving, scope, ctx, chatId) }
                item {
                    with(
                        MembersManagementItem(
                            selfId, members, pcnOwnerId, roles, userRoles, mutedUsers, bannedUsers,
                            showAddMemberSheet, removeMemberTarget, memberRolesTarget, modActionTarget,
                        ),
                    ) { Content() }
                }
            }
            if (isGroupChat && isOwner) {
                item {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(12.dp)) {
                        MediaRow(Icons.Default.Star, "Роли", onChatRoles)
                        MediaRow(Icons.Default.History, "Журнал действий", onChatAdminLog)
                        MediaRow(Icons.Default.Block, "Баны", onChatBans)
                        MediaRow(Icons.AutoMirrored.Filled.VolumeOff, "Муты", onChatMutes)
                        MediaRow(Icons.Default.Settings, "Настройки чата", onChatSettings)
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
            if (isGroupChat && loaded.value) {
                item {
                    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        when {
                            // В чат, где заявки рассматривают вручную, — через заявку, в открытый — сразу.
                            !isMember -> OutlinedButton(onClick = {
                                if (privacyMode.value == "public_moderated" || privacyMode.value == "by_link") {
                                    onSubmitJoinRequest(privacyMode.value)
                                } else scope.launch {
                                    try {
                                        ApiEndpoints.chatSelfJoin(chatId)
                                        refreshMembers()
                                    } catch (e: Exception) {
                                        Toast.makeText(ctx, "Не удалось вступить: ${e.message}", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsChatInfoScreen4.lambda8)
                            isOwner -> OutlinedButton(
                                onClick = { showDeleteDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsChatInfoScreen3.lambda7,
                            )
                            else -> OutlinedButton(
                                onClick = { showLeaveDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                content = LeaveChatButtonContent,
                            )
                        }
                    }
                }
            }
        }
    }

    if (showMuteSheet.value) {
        AlertDialog(
            onDismissRequest = { showMuteSheet.value = false },
            title = { Text("Звук") },
            text = {
                Column {
                    // Пустое until — включить звук; иначе время окончания или "forever".
                    val options = if (isMuted.value) listOf("Включить звук" to "")
                    else listOf(
                        "На 1 час" to Instant.now().plusSeconds(3600).toString(),
                        "На 8 часов" to Instant.now().plusSeconds(8 * 3600).toString(),
                        "На сутки" to Instant.now().plusSeconds(24 * 3600).toString(),
                        "Навсегда" to "forever",
                    )
                    options.forEach { (label, until) ->
                        ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable {
                            showMuteSheet.value = false
                            scope.launch { MuteChatAction(chatId, until.isNotEmpty(), until, ctx, isMuted).execute() }
                        })
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showMuteSheet.value = false }, content = CancelButtonContent) },
        )
    }

    if (showAddMemberSheet.value) {
        val query = remember { mutableStateOf("") }
        val results = remember { mutableStateOf<List<UserSearchResult>>(emptyList()) }
        val loading = remember { mutableStateOf(false) }
        val job = remember { mutableStateOf<Job?>(null) }
        AlertDialog(
            onDismissRequest = { showAddMemberSheet.value = false },
            title = { Text("Добавить участника") },
            text = {
                Column {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { q ->
                            query.value = q
                            job.value?.cancel()
                            if (q.isBlank()) {
                                results.value = emptyList()
                            } else {
                                loading.value = true
                                job.value = scope.launch { searchAddMembers(q.trim(), members.value.map { it.userId }.toSet(), results, loading) }
                            }
                        },
                        label = ComposableSingletonsChatInfoScreen25.lambda20,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    LazyColumn(Modifier.heightIn(max = 280.dp)) {
                        results.value.forEach { u ->
                            item(key = u.id) {
                                ListItem(
                                    headlineContent = { Text(u.displayName) },
                                    supportingContent = { Text(u.email) },
                                    modifier = Modifier.clickable(onClick = PickUserAction({ uid, name ->
                                        scope.launch { AddChatMemberFlow(chatId, uid, refreshMembers, ctx, name, showAddMemberSheet).execute() }
                                    }, u)),
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAddMemberSheet.value = false }, content = ComposableSingletonsChatInfoScreen24.lambda19) },
        )
    }

    removeMemberTarget.value?.let { (uid, name) ->
        AlertDialog(
            onDismissRequest = { removeMemberTarget.value = null },
            title = ComposableSingletonsChatInfoScreen31.lambda26,
            text = { Text(name) },
            confirmButton = {
                TextButton(onClick = {
                    removeMemberTarget.value = null
                    scope.launch { removeChatMember(refreshMembers, ctx, name, chatId, uid) }
                }, content = ComposableSingletonsChatInfoScreen32.lambda27)
            },
            dismissButton = { TextButton(onClick = { removeMemberTarget.value = null }, content = ComposableSingletonsChatInfoScreen33.lambda28) },
        )
    }

    memberRolesTarget.value?.let { (uid, name) ->
        AlertDialog(
            onDismissRequest = { memberRolesTarget.value = null },
            title = { Text("Роли: $name") },
            text = {
                Column {
                    roles.value.forEach { role ->
                        val has = role.roleId in userRoles.value[uid].orEmpty()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = has, onCheckedChange = { v ->
                                scope.launch { assignUserRole(uid, v, role.roleId, ctx, chatId, userRoles) }
                            })
                            Text(listOfNotNull(role.badgeEmoji, role.name).joinToString(" "), Modifier.weight(1f))
                            if (!role.isBuiltin) IconButton(onClick = { deleteRoleTarget.value = role }, content = DeleteRoleIcon)
                        }
                    }
                    TextButton(onClick = { showCreateRoleSheet.value = true }, content = CreateRoleButtonContent)
                }
            },
            confirmButton = { TextButton(onClick = { memberRolesTarget.value = null }, content = ComposableSingletonsChatInfoScreen24.lambda19) },
        )
    }

    if (showCreateRoleSheet.value) {
        val name = remember { mutableStateOf("") }
        val emoji = remember { mutableStateOf("") }
        val title = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCreateRoleSheet.value = false },
            title = { Text("Новая роль") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name.value, { name.value = it }, label = RoleNameLabel, singleLine = true)
                    OutlinedTextField(emoji.value, { emoji.value = it }, label = EmojiLabel, singleLine = true)
                    OutlinedTextField(title.value, { title.value = it }, label = SignatureLabel, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            createRoleAndNotify(refreshRoles, ctx, name.value.trim(), chatId, "#7B9EFF", emoji.value.trim(), title.value.trim(), showCreateRoleSheet)
                        }
                    },
                    enabled = name.value.isNotBlank(),
                    content = CreateButtonContent,
                )
            },
            dismissButton = { TextButton(onClick = { showCreateRoleSheet.value = false }, content = CancelButtonContent) },
        )
    }

    deleteRoleTarget.value?.let { role ->
        AlertDialog(
            onDismissRequest = { deleteRoleTarget.value = null },
            title = ComposableSingletonsChatInfoScreen34.lambda29,
            text = { Text(role.name) },
            confirmButton = {
                TextButton(onClick = {
                    deleteRoleTarget.value = null
                    scope.launch { removeChatRole(refreshRoles, ctx, role.name, chatId, role.roleId) }
                }, content = ComposableSingletonsChatInfoScreen27.lambda22)
            },
            dismissButton = { TextButton(onClick = { deleteRoleTarget.value = null }, content = ComposableSingletonsChatInfoScreen28.lambda23) },
        )
    }

    modActionTarget.value?.let { (uid, name) ->
        val close = { modActionTarget.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(name) },
            text = {
                Column {
                    val actions = buildList<Pair<String, suspend () -> Unit>> {
                        if (uid in mutedUsers.value) add("Размьютить" to { unmuteUserAndRefresh(ctx, name, refreshModeration, chatId, uid) })
                        else add("Замьютить на час" to { muteUser(ctx, name, refreshModeration, chatId, uid, 3600L) })
                        add("Кикнуть" to { removeUserFromChat(ctx, name, uid, chatId, 0L, "kick", refreshMembers) })
                        if (uid in bannedUsers.value) add("Разбанить" to { unbanUserAndRefresh(ctx, name, refreshModeration, chatId, uid) })
                        else add("Забанить" to { removeUserFromChat(ctx, name, uid, chatId, 0L, "ban", refreshMembers); refreshModeration() })
                    }
                    actions.forEach { (label, action) ->
                        ListItem(headlineContent = { Text(label) }, modifier = Modifier.clickable { close(); scope.launch { action() } })
                    }
                    ListItem(
                        headlineContent = ComposableSingletonsChatInfoScreen29.lambda24,
                        modifier = Modifier.clickable { close(); scope.launch { purgeUserMessages(ctx, chatId, uid, 0L) } },
                    )
                }
            },
            confirmButton = { TextButton(onClick = close, content = ComposableSingletonsChatInfoScreen30.lambda25) },
        )
    }

    if (showLeaveDialog.value) {
        AlertDialog(
            onDismissRequest = { showLeaveDialog.value = false },
            title = { Text("Покинуть «$chatName»?") },
            confirmButton = {
                TextButton(onClick = {
                    showLeaveDialog.value = false
                    scope.launch { leaveChat(ctx, onChatLeft, chatId) }
                }, content = ComposableSingletonsChatInfoScreen5.lambda9)
            },
            dismissButton = { TextButton(onClick = { showLeaveDialog.value = false }, content = ComposableSingletonsChatInfoScreen6.lambda10) },
        )
    }

    if (showDeleteDialog.value) {
        val password = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Удалить «$chatName» для всех?") },
            text = {
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = PasswordLabel,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            deleteGroupChatAction(chatId, password.value)
                            showDeleteDialog.value = false
                            Toast.makeText(ctx, "Чат удалён", Toast.LENGTH_SHORT).show()
                            // The list reloads once it is shown again, without the deleted chat.
                            ChatListViewModel.triggerRefresh()
                            onChatLeft()
                        } catch (e: Exception) {
                            Toast.makeText(ctx, "Не удалось удалить: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }, enabled = password.value.isNotEmpty(), content = DeleteButtonContent)
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }, content = ComposableSingletonsChatInfoScreen26.lambda21) },
        )
    }
}
