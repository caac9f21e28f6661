/*
 * Renders a back-arrow icon button that pops the given NavController's back stack when tapped,
 * with a fixed Russian content description for accessibility.
 */
package ru.calneria.app.ui.support

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
internal fun BackButtonContent(controller: NavController) {
    IconButton(onClick = { controller.popBackStack() }) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Назад")
    }
}
