/*
 * Top-bar back button whose click runs onBack directly. The auto-mirrored arrow flips direction in
 * right-to-left layouts.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun RolesListScreenNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
}
