package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import ru.calneria.app.ui.chats.StickerPackManagerScreen

/**
 * Route content for StickerPackManagerScreen; it reads no arguments from the back stack entry.
 */
internal class AppNavigationStickerPackManager(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        // Back pops only this entry.
        StickerPackManagerScreen(onBack = { navController.popBackStack() })
    }
}
