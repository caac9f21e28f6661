/*
 * Shows the bundle settings screen for the chat id read from the back stack entry. Back pops the
 * stack. Opening paired visibility pushes a route with the paired id first and this chat's id
 * second.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.paired.BundleSettingsScreen

/** Настройки связки с личным чатом. */
internal class BundleSettingsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing chatId argument becomes an empty string, which is passed to the screen and
        // also inserted as the last segment of the pairedVisibility route.
        val mainChatId: String = entry.arguments?.getString("chatId") ?: ""

        BundleSettingsScreen(
            mainChatId = mainChatId,
            onBack = { navController.popBackStack() },
            onOpenPairedVisibility = { pairedId: String ->
                navController.navigate("pairedVisibility/$pairedId/$mainChatId")
            },
        )
    }
}
