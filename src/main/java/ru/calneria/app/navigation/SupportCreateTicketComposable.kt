/*
 * Opens the support ticket form, prefilling category and subject details from optional route
 * arguments.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.support.SupportCreateTicketScreen

internal class SupportCreateTicketComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, be: NavBackStackEntry) {
        // Blank or missing arguments become null, so an empty route value is treated the same as
        // no value and the screen gets no prefill for it.
        val category = be.arguments?.getString("category")?.takeIf { it.isNotBlank() }
        val subjectKind = be.arguments?.getString("subject_kind")?.takeIf { it.isNotBlank() }
        val subjectId = be.arguments?.getString("subject_id")?.takeIf { it.isNotBlank() }
        SupportCreateTicketScreen(navController, categoryCode = category, prefilledSubjectKind = subjectKind, subjectId = subjectId)
    }
}
