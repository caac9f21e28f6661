/*
 * Wraps a back callback in a composable function object that draws a mirrored back-arrow icon
 * button and calls the callback on each click.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ForwardMessageBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The content description is the text accessibility services read out for this icon.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
