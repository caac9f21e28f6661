/*
 * Draws a text button showing a direction-aware back arrow followed by the localized back label,
 * and calls onBack when tapped. It holds no state of its own.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.calneria.app.R

@Composable
fun BackIconButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) {
        // The icon has no content description because the back text next to it already names the
        // action for accessibility services.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            modifier = Modifier.size(24.dp),
            contentDescription = null,
        )
        // The 8dp gap keeps the arrow apart from the label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(stringResource(R.string.back))
    }
}
