/*
 * Shows DocViewerScreen for the docId argument and forwards its two links: versions go to
 * docVersions/<id> and the log goes to docLog/<id>.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.docs.DocViewerScreen

class DocViewerComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // This id, empty when absent, is reused in both onward routes.
        val docId = be.arguments?.getString("docId") ?: ""
        DocViewerScreen(
            docId = docId,
            onBack = { navController.popBackStack() },
            onOpenVersions = { navController.navigate("docVersions/$docId") },
            onOpenLog = { navController.navigate("docLog/$docId") }
        )
    }
}
