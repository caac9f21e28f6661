package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import ru.calneria.app.ui.chats.admin.MutesListScreen

/**
 * Composable route content: scope, back stack entry, composer and change flags.
 */
internal class AppNavigationMutesList(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        // A missing chatId yields an empty string, never null.
        val cid = backStack.arguments?.getString("chatId") ?: ""
        MutesListScreen(cid, { navController.popBackStack() })
    }
}
