/*
 * Shows the chat's role list and turns its callbacks into routes for the role editor and the admin
 * log, all built from the same chatId.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.RolesListScreen

internal class RolesListDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        RolesListScreen(
            chatId = chatId,
            onBack = { navController.popBackStack() },
            onOpenEditor = { existingRoleId ->
                if (existingRoleId == null) {
                    navController.navigate("chatRoleEditor/$chatId")
                } else {
                    // With role r7 this builds chatRoleEditor/c1?roleId=r7, so the editor opens
                    // that existing role.
                    navController.navigate("chatRoleEditor/$chatId?roleId=$existingRoleId")
                }
            },
            onOpenAdminLog = { navController.navigate("chatAdminLog/$chatId") },
        )
    }
}
