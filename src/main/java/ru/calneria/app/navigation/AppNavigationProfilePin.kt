package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import ru.calneria.app.ui.settings.ProfilePinScreen

/**
 * Route content for ProfilePinScreen; it takes no route arguments, and Back pops only this entry.
 */
internal class AppNavigationProfilePin(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        ProfilePinScreen(onBack = { navController.popBackStack() })
    }
}
