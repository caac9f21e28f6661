/*
 * Back-arrow icon from the auto-mirrored set, so it flips in right-to-left layouts, with an
 * accessible label.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val ChatScreenLambda3: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}
