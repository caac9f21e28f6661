package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.invites.InviteLinksScreen

/** {@code inviteLinks/{chatId}} — пригласительные ссылки канала/группы. */
internal class InviteLinksDestination(
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        flags: Int,
    ) {
        val chatId: String = entry.arguments?.getString("chatId") ?: ""

        // The route carries only the chat id, so the screen always receives an empty chat name.
        InviteLinksScreen(
            chatId = chatId,
            chatName = "",
            onBack = { navController.popBackStack() },
        )
    }
}
