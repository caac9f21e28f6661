/*
 * Builds the two tabs of chat settings from ChatSettingsViewModel state. ThisChatPanel reads the
 * settings of the main chat or of one paired chat from the ViewModel's JSON and lays out one list
 * entry per section; BundlePanel lays out summaries that all use the main chat id. Both watch
 * vm.anchorSection, scroll to the item whose index matches the anchor's position in their own
 * anchor list, and then consume the anchor.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

// Якоря разделов «Этот чат» в порядке пунктов списка (см. ChatSettingsKeyHandler).
private val THIS_CHAT_ANCHORS = listOf(
    "avatar", "privacy", "history_visibility", "slow_mode", "edit_window", "caps",
    "nicknames", "links", "flood_protection", "newbie_restriction",
)

// Якоря разделов «Связки» в порядке пунктов списка.
private val BUNDLE_ANCHORS = listOf("roles", "admin_log", "bans_mutes", "invite_links", "paired_chats")

/**
 * Настройки одного чата: основного ([isMain]) или парного. Значения — из extended chat info,
 * править можно владельцу и обладателю `change_chat_settings`.
 */
@Composable
internal fun ThisChatPanel(vm: ChatSettingsViewModel, targetChatId: String, isMain: Boolean, pushedFromBundle: Boolean) {
    val mainInfo = vm.chatInfo.collectAsState()
    val pairedInfo by vm.pairedInfoByChat.collectAsState()
    val isOwner = vm.isOwner.collectAsState()
    val myPerms by vm.myPerms.collectAsState()
    val paired = vm.paired.collectAsState()
    val anchor by vm.anchorSection.collectAsState()
    // A paired chat whose info has not arrived yields null, so every setting shows its default
    // until it does.
    val info = if (isMain) mainInfo.value else pairedInfo[targetChatId]
    // Owners can always edit; others need the change_chat_settings permission.
    val canEdit = isOwner.value || "change_chat_settings" in myPerms
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Typed readers over the chat JSON with defaults: a missing or non-numeric slow_mode_seconds
    // reads as 0 and a missing flag as false, while text stays null for the caller to default.
    fun str(key: String) = info?.get(key)?.jsonPrimitive?.contentOrNull
    fun int(key: String) = info?.get(key)?.jsonPrimitive?.intOrNull ?: 0
    fun bool(key: String) = info?.get(key)?.jsonPrimitive?.booleanOrNull ?: false

    // The anchor's position is used as the item index, so a section moved in the list must move in
    // THIS_CHAT_ANCHORS too. An anchor not in this list, such as 'roles', gives -1 and is left
    // unconsumed for the other panel.
    LaunchedEffect(anchor) {
        val index = THIS_CHAT_ANCHORS.indexOf(anchor)
        if (index >= 0) {
            listState.scrollToItem(index)
            // Cleared only after scrolling, so the same anchor does not scroll the list again.
            vm.consumeAnchor()
        }
    }
    LazyColumn(state = listState) {
        item { AvatarSettingsItem(targetChatId, str("name").orEmpty(), str("description").orEmpty(), str("avatar_url").orEmpty(), canEdit, context, scope) }
        item { PrivacySettingsItem(str("privacy_mode").orEmpty(), canEdit, scope, targetChatId, context)(this) }
        item { HistorySettingsItem(str("history_visibility").orEmpty(), canEdit, scope, targetChatId, context)(this) }
        item { with(ThisChatPanelSlowModeItem(int("slow_mode_seconds"), canEdit, scope, targetChatId, context)) { Content() } }
        item { with(ThisChatPanelEditWindowItem(int("edit_window_seconds"), canEdit, scope, targetChatId, context)) { Content() } }
        // Called directly in the list scope rather than wrapped in an item block.
        thisChatPanelCapsItem(bool("caps_to_lower"), canEdit, scope, targetChatId, context)
        item { with(ThisChatPanelNicknamesItem(bool("allow_per_chat_nickname"), isOwner, scope, targetChatId, context)) { Content() } }
        // A missing filter mode is treated as 'off', which hides the domain field.
        item { LinksFilterItem(str("links_filter") ?: "off", str("links_filter_domains").orEmpty(), canEdit, scope, targetChatId, context) }
        item {
            FloodProtectionItem(
                bool("flood_protection_enabled"), int("flood_protection_count"), int("flood_protection_window_seconds"),
                int("flood_protection_mute_hours"), canEdit, scope, targetChatId, context,
            )
        }
        item { NewbieRestrictionItem(int("newbie_restriction_minutes"), canEdit, scope, targetChatId, context) }
        // This entry exists only when the panel was opened from the bundle tab.
        if (pushedFromBundle) thisChatPanelPrivateItem(targetChatId, vm)
        item { with(MembersItem(targetChatId, paired)) { invoke() } }
        // Only the main chat shows the ownership section.
        if (isMain) item { with(OwnershipItem(targetChatId, isOwner, mainInfo, context)) { invoke() } }
        item(content = bottomSpacerItem)
    }
}

/** Сводки связки: роли, журнал, санкции, приглашения и заявки, парные чаты. */
@Composable
internal fun BundlePanel(
    vm: ChatSettingsViewModel,
    onOpenJoinRequestsFull: () -> Unit,
    onOpenInviteLinksFull: () -> Unit,
    onOpenAdminLogFull: () -> Unit,
    onOpenBansFull: () -> Unit,
    onOpenMutesFull: () -> Unit,
    onOpenRoleEditor: (String) -> Unit,
    onSelectTab: (String) -> Unit,
    onOpenBundleSettings: () -> Unit,
) {
    val paired = vm.paired.collectAsState()
    val anchor by vm.anchorSection.collectAsState()
    val listState = rememberLazyListState()
    // Same anchor handling as ThisChatPanel, using BUNDLE_ANCHORS.
    LaunchedEffect(anchor) {
        val index = BUNDLE_ANCHORS.indexOf(anchor)
        if (index >= 0) {
            listState.scrollToItem(index)
            vm.consumeAnchor()
        }
    }
    LazyColumn(state = listState) {
        // Every summary in this panel is about the main chat, never a paired one.
        item { with(RolesItem(vm.mainChatId, onOpenRoleEditor)) { invoke() } }
        item { with(AdminLogItem(vm.mainChatId, onOpenAdminLogFull)) { invoke() } }
        item { with(BansMutesItem(vm.mainChatId, onOpenBansFull, onOpenMutesFull)) { invoke() } }
        item { with(InviteLinksItem(vm.mainChatId, onOpenInviteLinksFull, onOpenJoinRequestsFull)) { invoke() } }
        item { with(PairedChatsItem(onSelectTab, paired, onOpenBundleSettings)) { invoke() } }
        item(content = bottomSpacerItem2)
    }
}
