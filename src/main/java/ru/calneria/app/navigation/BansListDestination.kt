/*
 * Shows the ban list of one chat for a back-stack entry, passing the chatId argument through and
 * popping the back stack when the screen asks to go back.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.BansListScreen

internal class BansListDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        BansListScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
        )
    }
}
