/*
 * Shows the pinned messages of the chat named by the chatId argument and pops this entry off the
 * back stack when the screen goes back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.PinnedMessagesScreen

internal class PinnedMessagesEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Without the argument the screen gets an empty chat id, never null.
        val chatId = backStackEntry.arguments?.getString("chatId") ?: ""
        PinnedMessagesScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() }
        )
    }
}
