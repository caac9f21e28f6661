/*
 * Shows the paired-chat visibility screen for pairedChatId and mainChatId read from the entry.
 * These are the two segments BundleSettingsDestination fills, paired id first. Back pops the
 * stack.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.paired.PrivatePairedVisibilityScreen

/** {@code pairedVisibility/{pairedChatId}/{mainChatId}} — видимость парного чата. */
internal class PrivatePairedVisibilityDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Either missing id becomes an empty string and is passed to the screen without further
        // checks.
        val pairedChatId: String = entry.arguments?.getString("pairedChatId") ?: ""
        val mainChatId: String = entry.arguments?.getString("mainChatId") ?: ""

        PrivatePairedVisibilityScreen(
            pairedChatId = pairedChatId,
            mainChatId = mainChatId,
            onBack = { navController.popBackStack() },
        )
    }
}
