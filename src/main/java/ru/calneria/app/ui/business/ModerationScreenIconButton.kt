/*
 * Composable icon button that calls onBack on click and draws ModerationScreenLambda5 as its
 * content.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ModerationScreenIconButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { ModerationScreenLambda5() }
    )
}
