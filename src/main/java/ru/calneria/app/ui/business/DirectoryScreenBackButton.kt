/*
 * Wraps an icon button that calls onBack into a composable lambda, so it can be passed on as
 * content.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionName")
internal fun DirectoryScreenBackButton(onBack: () -> Unit): @Composable () -> Unit =
    {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
