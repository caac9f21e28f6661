/*
 * Draws an icon button showing the auto-mirrored back arrow, which calls onBack when clicked; the
 * icon has no content description for accessibility.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ContactGroupsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
