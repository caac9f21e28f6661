/*
 * Draws a back-arrow icon button that calls onBack when tapped; the icon has no content
 * description.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun BackButtonContent(
    noinline onBack: () -> Unit,
) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
