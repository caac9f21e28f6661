/*
 * Shows a back-arrow icon button that calls onBack when tapped. The auto-mirrored arrow flips in
 * right-to-left layouts.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProxySettingsBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val content: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
            )
        }
        IconButton(onClick = onBack, content = content)
    }
}
