package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.invites.InviteLinksScreen

/** {@code inviteLinks/{chatId}} — пригласительные ссылки канала/группы. */
internal class InviteLinksDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val chatId: String = entry.arguments?.getString("chatId") ?: ""

        // The route carries only the chat id; with an empty privacy mode the screen loads it itself.
        InviteLinksScreen(
            chatId = chatId,
            chatPrivacyMode = "",
            onBack = { navController.popBackStack() },
        )
    }
}
