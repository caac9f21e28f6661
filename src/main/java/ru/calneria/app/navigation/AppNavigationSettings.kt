/*
 * Hosts the settings screen as a navigation route and maps each of its callbacks to a navigation
 * action. Logout stops PollingService, calls AuthRepository.logout and opens the login route with
 * popUpTo(0) inclusive. Every other callback pushes one fixed route string onto the back stack.
 * The route names mix camelCase and snake_case, so each string must match its destination's
 * registered route exactly, or navigate throws.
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
import ru.calneria.app.ui.settings.SettingsScreen

/**
 * The parameter order here is context, authRepository, navController, which differs from the
 * account profile route, where navController comes first. Callers passing arguments by position
 * must follow each class's own order.
 */
internal class AppNavigationSettings(private val context: Context, private val authRepository: AuthRepository, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry) {
        // stopService is wrapped so that a thrown exception cannot block logout or the navigation.
        // The order matches the account profile route: the polling service stops before
        // AuthRepository.logout runs and before the login route replaces the stack.
        SettingsScreen(
            onLogout = {
                try { context.stopService(Intent(context, PollingService::class.java)) } catch (_: Exception) {}
                authRepository.logout()
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            },
            onOpenAccountProfile = { navController.navigate("profile") },
            onOpenCallsAndNotifications = { navController.navigate("callSettings") },
            onOpenSlowMode = { navController.navigate("slowMode") },
            onOpenEmailNotifications = { navController.navigate("emailNotifications") },
            onOpenVoiceAndCircles = { navController.navigate("mediaPrivacy") },
            onOpenPermissionsList = { navController.navigate("permissionsList") },
            onOpenAppSettings = { navController.navigate("appSettings") },
            onOpenNetworkAndPermissions = { navController.navigate("networkAndPermissions") },
            onOpenBlockedContacts = { navController.navigate("blockedContacts") },
            onOpenContactGroups = { navController.navigate("contactGroups") },
            onOpenContacts = { navController.navigate("contacts") },
            onOpenResumes = { navController.navigate("resumes") },
            onOpenUpdates = { navController.navigate("updates") },
            onOpenPermissionsHelp = { navController.navigate("permissionsHelp") },
            onOpenFolders = { navController.navigate("foldersList") },
            onOpenContentFolders = { navController.navigate("content_folders") },
            onOpenFavorites = { navController.navigate("favoritesSettings") },
            onOpenKeyRecovery = { navController.navigate("keyRecovery") },
            onOpenInteractions = { navController.navigate("interactions_settings") },
            onOpenPaidSubscriptions = { navController.navigate("paid_subscriptions") },
            onOpenSupport = { navController.navigate("support_tickets") },
            onOpenInterests = { navController.navigate("interests_user") },
            onOpenMyBlogs = { navController.navigate("my_blogs") }
        )
    }
}
