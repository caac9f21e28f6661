/*
 * Hosts the mutes list for the chat named by the route's chatId argument; back pops the top back
 * stack entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.MutesListScreen

/**
 * Composable route content: scope and back stack entry.
 */
internal class AppNavigationMutesList(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Missing arguments or a missing chatId give an empty string, which is passed on to the
        // screen unchanged.
        val cid = backStack.arguments?.getString("chatId") ?: ""
        MutesListScreen(cid, { navController.popBackStack() })
    }
}
