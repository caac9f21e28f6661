/*
 * Renders the settings screen for one chat: a scrollable tab row above a panel picked by the
 * current tab. A ViewModel keyed by the chat id holds the loading flag, the paired-chat list, the
 * bundle-access flag and the current tab. The composable collects these as state and rebuilds the
 * tab list whenever the paired list or the access flag changes. Tapping a tab only calls the
 * ViewModel, and the panel swaps once currentTab emits the new value. The Bundle panel's
 * navigation callbacks are each bound to vm.mainChatId before being passed down.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.calneria.app.data.api.PairedDto
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon

// «Связка подключённых» — объединение permissions пользователя по bundle.
internal val BUNDLE_PERMISSIONS = listOf(
    "manage_paired_chats",
    "manage_roles",
    "change_chat_settings",
    "see_admin_log",
    "create_invite_link",
    "ban_members",
)

/**
 * Every navigation callback defaults to a no-op, so a caller wires up only the destinations it
 * supports.
 */
@Composable
fun ChatSettingsScreen(
    chatId: String,
    chatName: String,
    initialTab: String? = null,
    anchorSection: String? = null,
    onBack: () -> Unit,
    onOpenJoinRequestsFull: (chatId: String, chatName: String) -> Unit = { _, _ -> },
    onOpenInviteLinksFull: (chatId: String) -> Unit = {},
    onOpenAdminLogFull: (chatId: String) -> Unit = {},
    onOpenBansFull: (chatId: String) -> Unit = {},
    onOpenMutesFull: (chatId: String) -> Unit = {},
    onOpenRoleEditor: (chatId: String, roleId: String) -> Unit = { _, _ -> },
    onOpenBundleSettings: (chatId: String) -> Unit = {},
) {
    // The key gives each chatId its own ViewModel in the store. The factory runs only when no
    // instance exists for that key, so initialTab and anchorSection take effect on first creation.
    // Later values passed with the same chatId are ignored.
    val vm: ChatSettingsViewModel = viewModel(
        key = "chatSettings:$chatId",
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // ChatSettingsViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatSettingsViewModel(chatId, initialTab, anchorSection) as T
        },
    )
    // Each flow is collected as Compose state, so an emission from the ViewModel recomposes this
    // screen.
    val loading by vm.loading.collectAsState()
    val paired by vm.paired.collectAsState()
    val hasBundleAccess by vm.hasBundleAccess.collectAsState()
    val currentTab by vm.currentTab.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Настройки — $chatName",
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", fontSize = 18.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // Списки вкладок: «Этот чат» + опционально «Связка» + подключённые чаты.
            // «Связка» видна только при hasBundleAccess.
            val tabs = remember(paired, hasBundleAccess) {
                // Tab order is fixed: ThisChat, then Bundle if access is granted, then the paired
                // chats in list order. For example, with access and paired ids a and b, the list
                // is [ThisChat, Bundle, Paired(a), Paired(b)].
                buildList {
                    add(SettingsTab.ThisChat)
                    if (hasBundleAccess) add(SettingsTab.Bundle)
                    paired.forEach { add(SettingsTab.Paired(it.pairedChatId)) }
                }
            }
            // This lookup gives tab labels and panel flags by id. If two entries share a
            // pairedChatId, associateBy keeps the last one.
            val pairedByKey = remember(paired) {
                paired.associateBy { it.pairedChatId }
            }
            // Tabs are matched by key, not by identity. If currentTab is not in the list, for
            // example Bundle after access is lost, indexOfFirst returns -1 and it is raised to 0.
            // This keeps selectedTabIndex valid.
            val idx = tabs.indexOfFirst { it.key == currentTab.key }.coerceAtLeast(0)

            ScrollableTabRow(
                selectedTabIndex = idx,
                containerColor = MaterialTheme.colorScheme.surface,
                edgePadding = 8.dp,
                indicator = { positions ->
                    if (idx < positions.size) {
                        // Draws a 3dp primary-coloured bar under the selected tab. The size check
                        // above means it is drawn only when positions has an entry for idx.
                        Box(
                            with(TabRowDefaults) {
                                // tabIndicatorOffset is a member extension of TabRowDefaults,
                                // which is why it is called inside with(TabRowDefaults).
                                Modifier
                                    .tabIndicatorOffset(positions[idx])
                            }
                                .height(3.dp)
                                .background(MaterialTheme.colorScheme.primary)
                        )
                    }
                },
                divider = {},
            ) {
                tabs.forEachIndexed { i, tab ->
                    val (icon, label) = when (tab) {
                        // The empty icon string makes the tab text below fall back to the bare
                        // label.
                        SettingsTab.ThisChat -> "" to "Этот чат"
                        SettingsTab.Bundle -> "🔗" to "Связка"
                        is SettingsTab.Paired -> {
                            val p = pairedByKey[tab.pairedChatId]
                            // A paired chat whose info is missing or whose name is blank is shown
                            // as "Без названия".
                            val text = p?.name?.takeIf { it.isNotBlank() } ?: "Без названия"
                            // The lock appears only when the info is loaded and marked private.
                            // Unknown chats get no icon.
                            val icon = if (p?.isPrivate == true) "🔒" else ""
                            icon to text
                        }
                    }
                    // selected compares against the coerced idx, so exactly one tab is marked as
                    // selected.
                    Tab(
                        selected = i == idx,
                        onClick = { vm.selectTab(tab) },
                        text = {
                            Text(
                                if (icon.isNotEmpty()) "$icon $label" else label,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                    )
                }
            }

            // While loading, only the panel area shows the spinner; the tab row above stays
            // visible and clickable.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // currentTab is copied into a local val so the Paired branch can smart-cast it and
                // read pairedChatId.
                when (val tab = currentTab) {
                    SettingsTab.ThisChat -> {
                        // Панель «Этот чат» для основного чата.
                        ThisChatPanel(
                            vm = vm,
                            targetChatId = vm.mainChatId,
                            isMain = true,
                            pushedFromBundle = false,
                        )
                    }
                    // Every full-section callback here targets the main chat. onSelectTab lets the
                    // panel jump to a paired chat's tab.
                    SettingsTab.Bundle -> {
                        BundlePanel(
                            vm = vm,
                            onOpenJoinRequestsFull = { onOpenJoinRequestsFull(vm.mainChatId, chatName) },
                            onOpenInviteLinksFull = { onOpenInviteLinksFull(vm.mainChatId) },
                            onOpenAdminLogFull = { onOpenAdminLogFull(vm.mainChatId) },
                            onOpenBansFull = { onOpenBansFull(vm.mainChatId) },
                            onOpenMutesFull = { onOpenMutesFull(vm.mainChatId) },
                            onOpenRoleEditor = { rid -> onOpenRoleEditor(vm.mainChatId, rid) },
                            onSelectTab = { vm.selectTab(SettingsTab.Paired(it)) },
                            onOpenBundleSettings = { onOpenBundleSettings(vm.mainChatId) },
                        )
                    }
                    is SettingsTab.Paired -> {
                        // Подключённый чат: та же панель, что в основном табе,
                        // только адресуется на target.
                        val p = pairedByKey[tab.pairedChatId]
                        // A paired chat with no loaded info counts as not private, so its panel is
                        // opened with pushedFromBundle = false.
                        val isPrivate = p?.isPrivate == true
                        // Keyed on the paired id, so ensurePairedInfo runs once when this tab is
                        // entered or switched to another paired chat, not on every recomposition.
                        LaunchedEffect(tab.pairedChatId) {
                            vm.ensurePairedInfo(tab.pairedChatId)
                        }
                        ThisChatPanel(
                            vm = vm,
                            targetChatId = tab.pairedChatId,
                            isMain = false,
                            pushedFromBundle = isPrivate,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Back-arrow icon whose contentDescription gives screen readers a label for it.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

// Slot that renders nothing.
internal val emptyContent: @Composable () -> Unit = {}
