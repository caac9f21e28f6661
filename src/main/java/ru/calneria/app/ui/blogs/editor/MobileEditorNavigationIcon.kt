/*
 * Top-bar back button that pops the navigation back stack on tap; its arrow icon has a null
 * content description, so accessibility services read no label for it.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class MobileEditorNavigationIcon(
    private val navController: NavController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { navController.popBackStack() },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = null) },
        )
    }
}
