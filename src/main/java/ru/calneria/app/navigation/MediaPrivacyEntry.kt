/*
 * Shows the media privacy settings screen for its destination; the screen's back action pops this
 * entry, returning to the destination beneath it.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.settings.MediaPrivacyScreen

internal class MediaPrivacyEntry(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MediaPrivacyScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
