/*
 * Shows the login screen as a navigation destination. On successful login it tries to start the
 * polling service first and then opens the chat list.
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
import ru.calneria.app.ui.auth.LoginScreen

@Composable
fun AnimatedContentScope.LoginDestination(
    backStackEntry: NavBackStackEntry,
    context: Context,
    navController: NavHostController
) {
    val authViewModel: AuthViewModel = viewModel()
    // A failure to start the service is ignored, so navigation still happens. The inclusive
    // popUpTo removes login from the back stack, so pressing back on the chat list does not return
    // to it.
    LoginScreen(
        authViewModel = authViewModel,
        onLoginSuccess = {
            try { context.startService(Intent(context, PollingService::class.java)) } catch (_: Exception) {}
            navController.navigate("chatList") { popUpTo("login") { inclusive = true } }
        },
        onNavigateToRegister = { navController.navigate("register") }
    )
}
