/*
 * Shows the outgoing subscriptions of one chat for a back-stack entry, reading chatId from the
 * arguments and leaving by popping the back stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.broadcast.OutgoingSubscriptionsScreen

internal class OutgoingSubscriptionsDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // An absent chatId is passed on as an empty string.
        val chatId = be.arguments?.getString("chatId").orEmpty()
        OutgoingSubscriptionsScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
        )
    }
}
