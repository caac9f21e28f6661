/*
 * Back-arrow icon for a navigation button. The auto-mirrored arrow flips in right-to-left layouts,
 * and no size is set, so Icon's default size applies.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "Назад"
    )
}
