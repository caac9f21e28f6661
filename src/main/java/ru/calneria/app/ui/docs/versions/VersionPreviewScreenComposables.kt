/*
 * Holds one shared composable that draws the auto-mirrored back arrow, which flips in
 * right-to-left layouts, with "Назад" (Back) as its accessibility description.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$VersionPreviewScreenKt` {
    internal val `lambda-1` = 
        @Composable
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
}
