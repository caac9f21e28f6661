package ru.calneria.app.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.jvm.functions.Function4
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.service.PollingService
import ru.calneria.app.ui.settings.SettingsScreen

/**
 * Takes context, authRepository and navController in that order, unlike
 * AppNavigationAccountProfile, which takes navController first.
 */
internal class AppNavigationSettings(private val context: Context, private val authRepository: AuthRepository, private val navController: NavHostController) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStack: NavBackStackEntry, composer: Composer, changed: Int) {
        // Logout repeats the AppNavigationAccountProfile sequence: stop polling, ignoring any
        // failure, clear the session, then empty the back stack for login. Keep both copies
        // matching. Each route string must match a graph destination exactly, including its mix of
        // camelCase and snake_case, since navigate throws for an unknown route. Plain navigate
        // pushes a new entry on every call, so a repeated tap stacks duplicates.
        SettingsScreen(
            onLogout = {
                try { context.stopService(Intent(context, PollingService::class.java)) } catch (_: Exception) {}
                authRepository.logout()
                navController.navigate("login") { popUpTo(0) { inclusive = true } }
            },
            onNavigateToAccount = { navController.navigate("profile") },
            onNavigateToCallSettings = { navController.navigate("callSettings") },
            onNavigateToSlowMode = { navController.navigate("slowMode") },
            onNavigateToEmailNotif = { navController.navigate("emailNotifications") },
            onNavigateToMediaPrivacy = { navController.navigate("mediaPrivacy") },
            onNavigateToPermissions = { navController.navigate("permissionsList") },
            onNavigateToAppSettings = { navController.navigate("appSettings") },
            onNavigateToNetworkAndPermissions = { navController.navigate("networkAndPermissions") },
            onNavigateToBlockedContacts = { navController.navigate("blockedContacts") },
            onNavigateToContactGroups = { navController.navigate("contactGroups") },
            onNavigateToContacts = { navController.navigate("contacts") },
            onNavigateToResumes = { navController.navigate("resumes") },
            onNavigateToUpdates = { navController.navigate("updates") },
            onNavigateToPermissionsHelp = { navController.navigate("permissionsHelp") },
            onNavigateToFolders = { navController.navigate("foldersList") },
            onNavigateToContentFolders = { navController.navigate("content_folders") },
            onNavigateToFavoritesSettings = { navController.navigate("favoritesSettings") },
            onNavigateToKeyRecovery = { navController.navigate("keyRecovery") },
            onNavigateToInteractions = { navController.navigate("interactions_settings") },
            onNavigateToPaidSubscriptions = { navController.navigate("paid_subscriptions") },
            onNavigateToSupportTickets = { navController.navigate("support_tickets") },
            onNavigateToInterests = { navController.navigate("interests_user") },
            onNavigateToBlogs = { navController.navigate("my_blogs") }
        )
    }
}
