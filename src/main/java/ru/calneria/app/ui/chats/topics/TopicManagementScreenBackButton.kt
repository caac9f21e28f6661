/*
 * Draws a back-arrow icon button that calls the onBack callback given at construction on each tap.
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class TopicManagementScreenBackButton(private val onBack: () -> Unit) : @Composable (Composer, Int) -> Unit {

    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    }
}
