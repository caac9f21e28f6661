/*
 * Shows a fixed informational screen: a top app bar titled Strings.notificationsTitle with a back
 * button that calls onBack, over one body text Strings.notificationsMailBody in the theme's
 * onSurfaceVariant color.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own, so leaving the screen depends entirely on what the caller's onBack
 * does.
 */
@Composable
fun EmailNotificationsScreen(onBack: () -> Unit) {
    // The body text applies the Scaffold's innerPadding first and then 16dp more, so it clears the
    // top bar and keeps a margin; dropping innerPadding would draw the text under the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(Strings.notificationsTitle)
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = { Icon(FvStyle.IconArrowBack, Strings.back) },
                    )
                },
                colors =
                TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        content = { innerPadding: PaddingValues ->
            Text(
                text = Strings.notificationsMailBody,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(innerPadding)
                    .padding(16.dp),
            )
        },
    )
}
