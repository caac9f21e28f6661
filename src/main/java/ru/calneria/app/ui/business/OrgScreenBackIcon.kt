/*
 * Back-arrow icon, auto-mirrored for right-to-left layouts, with "Назад" as its content
 * description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun OrgScreenBackIcon(): Unit {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}
