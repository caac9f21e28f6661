/*
 * Lays out a visibility icon, a 6 dp gap and the text "Видимость" (Visibility) side by side as row
 * content.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.VisibilityOutlinedButtonLabel() {
    // With contentDescription null, accessibility services skip the icon and read only the text
    // beside it.
    Icon(Icons.Default.Visibility, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Видимость")
}
