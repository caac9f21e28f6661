/*
 * Draws a back control as an icon button that calls the supplied callback when tapped.
 */
package ru.calneria.app.ui.business.departments

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun DepartmentsScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts, and the description is what
        // accessibility services read out.
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
    }
}
