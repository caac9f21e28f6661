/*
 * Shows the chat admin log for a back-stack entry, taking the chat id from the entry's arguments;
 * backing out pops one entry off the shared NavHostController.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.AdminLogScreen

internal class AdminLogDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // A missing chatId argument becomes an empty string, so the screen never receives null.
        val chatId = be.arguments?.getString("chatId").orEmpty()
        AdminLogScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
        )
    }
}
