package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.RolesListScreen

internal class RolesListDestination(
    private val navController: NavHostController,
) : @androidx.compose.runtime.Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        RolesListScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
            onCreateRole = { existingRoleId ->
                if (existingRoleId == null) {
                    // A null id leaves off the optional roleId query, so RoleEditorDestination
                    // receives a null roleId.
                    navController.navigate("chatRoleEditor/$chatId")
                } else {
                    // RoleEditorDestination treats an empty roleId the same as an absent one.
                    navController.navigate("chatRoleEditor/$chatId?roleId=$existingRoleId")
                }
            },
            onAdminLog = { navController.navigate("chatAdminLog/$chatId") },
        )
    }
}
