package ru.calneria.app.ui.docs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Back button shown as the navigation icon of the trash top bar.
internal class TrashNavigationIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The click is passed straight through; any navigation on back happens inside onBack.
        IconButton(onClick = onBack) {
            // The icon has no visible text, so contentDescription is the label screen readers
            // announce.
            Icon(Icons.Default.ArrowBack, contentDescription = "\u041d\u0430\u0437\u0430\u0434")
        }
    }
}
