/*
 * Composable back button: an icon button that is always enabled, calls onBack when tapped and
 * draws OrgInvitesScreenLambda2 as its content.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            enabled = true,
            content = { OrgInvitesScreenLambda2() },
        )
    }
}
