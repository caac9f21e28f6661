/*
 * Shows DocLogScreen for the docId route argument and pops the back stack on back; the viewer
 * destination reaches it through docLog/ followed by the id.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import ru.calneria.app.ui.docs.DocLogScreen

class DocLogComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // With no docId argument, the screen gets an empty string.
        val docId = be.arguments?.getString("docId") ?: ""
        DocLogScreen(
            docId = docId,
            onBack = { navController.popBackStack() }
        )
    }
}
