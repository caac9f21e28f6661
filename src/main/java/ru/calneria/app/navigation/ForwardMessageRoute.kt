/*
 * Takes the source chat and message identifiers from the back stack entry and opens the forwarding
 * screen, whose back action pops this entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.ForwardMessageScreen

/** Экран пересылки сообщения. */
class ForwardMessageRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing identifier becomes an empty string, so the screen always gets non-null values
        // even from an incomplete route.
        val sourceChatId = backStackEntry.arguments?.getString("sourceChatId") ?: ""
        val messageId = backStackEntry.arguments?.getString("messageId") ?: ""
        ForwardMessageScreen(
            sourceChatId = sourceChatId,
            messageId = messageId,
            onBack = { navController.popBackStack() },
        )
    }
}
