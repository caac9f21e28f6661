/*
 * Reads the chat id, an optional initial tab and anchor section, and a URL-decoded chat name from
 * the entry, then shows the chat settings screen. An empty tab or anchor is passed as null. Each
 * "full" callback builds its route from the id that callback receives (jcId), not from this
 * route's chatId.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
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
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val chatId: String = entry.arguments?.getString("chatId") ?: ""
        val initialTab: String = entry.arguments?.getString("initialTab") ?: ""
        val anchorSection: String = entry.arguments?.getString("anchorSection") ?: ""
        // A missing, blank or undecodable name all end as "Чат". For example, "%20" decodes to a
        // space, which ifBlank replaces.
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
            onOpenJoinRequestsFull = { jcId, jcName ->
                val enc = URLEncoder.encode(jcName.ifEmpty { "Чат" }, "UTF-8")
                navController.navigate("joinRequests/$jcId/$enc")
            },
            onOpenInviteLinksFull = { jcId -> navController.navigate("inviteLinks/$jcId") },
            onOpenAdminLogFull = { jcId -> navController.navigate("chatAdminLog/$jcId") },
            onOpenBansFull = { jcId -> navController.navigate("chatBans/$jcId") },
            onOpenMutesFull = { jcId -> navController.navigate("chatMutes/$jcId") },
            onOpenRoleEditor = { jcId, roleId ->
                if (roleId.isNotBlank()) {
                    // A non-blank role id goes in as the optional roleId query, so "r1" for chat
                    // c1 gives chatRoleEditor/c1?roleId=r1. A blank id opens the route without the
                    // query.
                    navController.navigate("chatRoleEditor/$jcId?roleId=$roleId")
                } else {
                    navController.navigate("chatRoleEditor/$jcId")
                }
            },
            onOpenBundleSettings = { jcId -> navController.navigate("bundleSettings/$jcId") },
        )
    }
}
