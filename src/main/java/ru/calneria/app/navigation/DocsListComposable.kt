/*
 * Shows DocsListScreen with an optional orgId. Documents open at docView/<id>, and the trash route
 * passes orgId on as a query parameter only when one was given.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.docs.DocsListScreen

class DocsListComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // Kept nullable, so an absent orgId reaches the screen and the trash route as null. For
        // example, orgId 7 gives docsTrash?orgId=7, and no orgId gives plain docsTrash.
        val orgId = be.arguments?.getString("orgId")
        DocsListScreen(
            orgId = orgId,
            onBack = { navController.popBackStack() },
            onOpenDoc = { navController.navigate("docView/$it") },
            onOpenTrash = { navController.navigate("docsTrash${if (orgId != null) "?orgId=$orgId" else ""}") }
        )
    }
}
