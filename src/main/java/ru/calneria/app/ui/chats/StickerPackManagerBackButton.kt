/*
 * Renders a back arrow that only calls the caller's onBack lambda when tapped; navigation is left
 * to the caller.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun StickerPackManagerBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts; the string is its accessibility
        // description.
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "К паку")
}
}
