/*
 * Draws a back-arrow icon button that calls onBack when tapped.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun InviteLinkBackButton(onBack: () -> Unit) {
  IconButton(onClick = onBack) {
    // The auto-mirrored arrow flips in right-to-left layouts, and accessibility services read out
    // the content description.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
  }
}
