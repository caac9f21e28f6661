/*
 * Holds the fixed title composable for the call and notification settings screen.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val callSettingsTitle =
    @Composable {
        Text("Звонки и уведомления")
    }
