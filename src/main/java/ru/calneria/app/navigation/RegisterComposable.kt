/*
 * Shows the registration screen backed by an AuthViewModel and ties its two outcomes to
 * navigation. On success it starts the polling service and moves to interest onboarding. Going
 * back to login just pops this screen.
 */
package ru.calneria.app.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.service.PollingService
import ru.calneria.app.ui.auth.AuthViewModel
import ru.calneria.app.ui.auth.RegisterScreen

internal class RegisterComposable(private val context: Context, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val authVm: AuthViewModel = viewModel()
        RegisterScreen(
            viewModel = authVm,
            onRegister = {
                try { context.startService(Intent(context, PollingService::class.java)) } catch (_: Exception) {}
                navController.navigate("interests_onboarding") {
                    // The inclusive pop also removes login itself, so Back from onboarding cannot
                    // return to the auth screens; a failure to start the service is swallowed and
                    // does not block this navigation.
                    popUpTo("login") { inclusive = true }
                }
            },
            onBackToLogin = { navController.popBackStack() },
        )
    }
}
