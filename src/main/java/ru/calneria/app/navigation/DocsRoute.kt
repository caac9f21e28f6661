/*
 * Reads the organization id from the back-stack arguments and shows the documents list. Back pops
 * the stack, a picked document opens its viewer route, and trash opens with the id as a query
 * parameter.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.docs.DocsListScreen

internal class DocsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // A missing argument becomes an empty id, so the trash route then reads "docsTrash?orgId="
        // with no value.
        val orgId = be.arguments?.getString("orgId") ?: ""
        DocsListScreen(
            orgId = orgId,
            onBack = { navController.popBackStack() },
            onOpenDoc = { docId -> navController.navigate("docView/$docId") },
            onOpenTrash = { navController.navigate("docsTrash?orgId=$orgId") }
        )
    }
}
