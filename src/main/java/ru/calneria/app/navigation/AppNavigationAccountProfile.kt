/*
 * Shows the account profile screen as a navigation route. Back pops one back stack entry; logout
 * stops PollingService, calls AuthRepository.logout and then navigates to the login route.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.service.PollingService
import ru.calneria.app.ui.profile.AccountProfileScreen

internal class AppNavigationAccountProfile(private val navController: NavHostController, private val context: Context, private val authRepository: AuthRepository) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // Any exception from stopService is swallowed, so logout and the navigation to login still
        // run. The settings route repeats this same order.
        AccountProfileScreen(
            onBack = { navController.popBackStack() },
            onLogout = {
                try { context.stopService(Intent(context, PollingService::class.java)) } catch (_: Exception) {}
                authRepository.logout()
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        )
    }
}
