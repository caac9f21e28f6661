package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import ru.calneria.app.ui.business.ModerationScreen

/**
 * Route content for ModerationScreen; no route arguments are read, and Back pops only this entry.
 */
internal class AppNavigationModeration(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        ModerationScreen(onBack = { navController.popBackStack() })
    }
}
