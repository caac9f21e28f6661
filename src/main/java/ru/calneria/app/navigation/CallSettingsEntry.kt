package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.CallSettingsScreen

internal class CallSettingsEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // Back is the only navigation this screen gets: the callback pops the current entry from
        // the shared back stack.
        CallSettingsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
