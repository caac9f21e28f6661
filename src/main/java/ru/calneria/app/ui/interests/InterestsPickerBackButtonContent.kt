/*
 * Shows a back arrow that pops the navigation back stack, but only when the picker is not part of
 * onboarding.
 */
package ru.calneria.app.ui.interests

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class InterestsPickerBackButtonContent(
    private val onboarding: Boolean,
    private val navController: NavController,
) {
    @Composable
    fun Content() {
        // During onboarding nothing is drawn, so no way back is offered.
        if (!onboarding) {
            IconButton(
                onClick = { navController.popBackStack() },
            ) { InterestsPickerScreenSingletons.lambda1() }
        }
    }
}
