/*
 * Opens a user's profile from the route's user id and display name. The name is decoded, and
 * "Пользователь" is used when it is missing or cannot be decoded.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.profile.ProfileViewScreen

/** Экран просмотра профиля пользователя. */
class ProfileViewRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
        val displayName = try {
            backStackEntry.arguments?.getString("displayName")?.let {
                // URLDecoder also turns "+" into a space, so "Ivan+Petrov" is shown as "Ivan
                // Petrov". A malformed escape such as "%G1" throws and is caught below.
                java.net.URLDecoder.decode(it, "UTF-8")
            } ?: "Пользователь"
        } catch (e: Exception) {
            "Пользователь"
        }
        ProfileViewScreen(
            userId = userId,
            displayName = displayName,
            onBack = { navController.popBackStack() },
        )
    }
}
