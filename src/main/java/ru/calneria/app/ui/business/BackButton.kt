/*
 * A private back icon button that calls onBack when tapped; the icon has a null
 * contentDescription, so accessibility services get no spoken label for it.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class BackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) })
    }
}
