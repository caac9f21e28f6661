/*
 * Hosts the interests picker in user onboarding mode and, when the user finishes, moves on to the
 * chat list.
 */
package ru.calneria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.calneria.app.ui.interests.InterestsPickerScreen
import ru.calneria.app.ui.interests.InterestsPickerViewModel

class InterestsOnboardingDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(p1: AnimatedContentScope, p2: NavBackStackEntry) {
        InterestsPickerScreen(
            mode = InterestsPickerViewModel.Mode.USER,
            navController = navController,
            onboarding = true,
            onDone = {
                navController.navigate("chatList") {
                    // Inclusive popUpTo also removes the onboarding entry itself, so pressing Back
                    // on the chat list does not reopen the picker.
                    popUpTo("interests_onboarding") { inclusive = true }
                }
            }
        )
    }
}
