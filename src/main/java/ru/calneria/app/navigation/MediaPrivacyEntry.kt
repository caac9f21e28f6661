package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.MediaPrivacyScreen

internal class MediaPrivacyEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // The screen gets just a back callback that pops this entry, with no controller and no
        // route arguments.
        MediaPrivacyScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
