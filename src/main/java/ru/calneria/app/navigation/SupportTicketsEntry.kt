package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.support.SupportTicketsScreen

internal class SupportTicketsEntry(private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, changed: Int) {
        // The controller is passed through unchanged, so the ticket list itself opens ticket
        // details and handles back.
        SupportTicketsScreen(
            navController = navController,
        )
    }
}
