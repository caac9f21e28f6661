package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.PinnedMessagesScreen

internal class PinnedMessagesEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
        // A missing chatId reaches the screen as an empty string, not null. Back pops this entry
        // from the shared stack.
        val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
        PinnedMessagesScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() }
        )
    }
}
