/*
 * Shows the paid subscriptions screen, passing it the navigation controller directly instead of
 * callbacks.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.blogs.paid.PaidSubscriptionsScreen

internal class PaidSubscriptionsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Nothing is read from the back-stack entry.
        PaidSubscriptionsScreen(navController)
    }
}
