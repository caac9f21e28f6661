package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder
import java.net.URLEncoder
import ru.calneria.app.ui.chats.settings.ChatSettingsScreen

/**
 * Управление чатом группы/канала.
 */
internal class ChatSettingsDestination(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        flags: Int,
    ) {
        // Empty strings stand for absent arguments; the two optional ones become null at the
        // screen call.
        val chatId: String = entry.arguments?.getString("chatId") ?: ""
        val initialTab: String = entry.arguments?.getString("initialTab") ?: ""
        val anchorSection: String = entry.arguments?.getString("anchorSection") ?: ""
        // A missing, failed or whitespace-only name all show "Чат".
        val chatName: String = try {
            URLDecoder.decode(entry.arguments?.getString("chatName") ?: "", "UTF-8")
                .ifBlank { "Чат" }
        } catch (e: Exception) { "Чат" }
        val navController = navController

        ChatSettingsScreen(
            chatId = chatId,
            chatName = chatName,
            initialTab = initialTab.ifEmpty { null },
            anchorSection = anchorSection.ifEmpty { null },
            onBack = { navController.popBackStack() },
            onJoinRequests = { jcId, jcName ->
                val enc = URLEncoder.encode(jcName.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("joinRequests/$jcId/$enc")
            },
            onInviteLinks = { jcId -> navController.navigate("inviteLinks/$jcId") },
            onChatAdminLog = { jcId -> navController.navigate("chatAdminLog/$jcId") },
            onChatBans = { jcId -> navController.navigate("chatBans/$jcId") },
            onChatMutes = { jcId -> navController.navigate("chatMutes/$jcId") },
            onChatRoleEditor = { jcId, roleId ->
                if (roleId != null && roleId.isNotBlank()) {
                    // The role id is appended only when non-blank, e.g.
                    // "chatRoleEditor/42?roleId=7"; otherwise the plain "chatRoleEditor/42" is
                    // used.
                    navController.navigate("chatRoleEditor/$jcId?roleId=$roleId")
                } else {
                    navController.navigate("chatRoleEditor/$jcId")
                }
            },
        )
    }
}
