/*
 * Opens the role editor for a chat; an absent roleId lets the editor work on a new role, and a
 * present one selects an existing role.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.chats.admin.RoleEditorScreen

internal class RoleEditorDestination(
    private val navController: NavHostController,
) {

    @androidx.compose.runtime.Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        val chatId = be.arguments?.getString("chatId").orEmpty()
        // Both a missing and an empty roleId become null, so the route without the query and a
        // query like roleId= both reach the editor as a new role.
        val roleId = be.arguments?.getString("roleId")?.takeIf { it.isNotEmpty() }
        RoleEditorScreen(
            chatId = chatId,
            roleId = roleId,
            onBack = { navController.popBackStack() },
        )
    }
}
