/*
 * Hosts the sticker pack manager screen as a navigation route whose only callback, back, pops the
 * top back stack entry.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.StickerPackManagerScreen

internal class AppNavigationStickerPackManager(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        StickerPackManagerScreen(onBack = { navController.popBackStack() })
    }
}
