/*
 * Supplies a back-arrow icon button as an object usable wherever a @Composable () -> Unit slot is
 * expected.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class BackNavigationIcon(
    private val navController: NavController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A tap pops one back-stack entry, and the Boolean result of popBackStack is ignored.
        IconButton(
            onClick = { navController.popBackStack() },
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "К меню")
        }
    }
}
