/*
 * Adds a fixed 12dp vertical gap to a lazy list as an item of its own, larger than the 8dp item
 * spacer.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalyticsModuleKt2 {
    @Composable
    fun LazyItemScope.SectionSpacer() {
        // Only the height is set, so the spacer has no width and draws nothing.
        Spacer(Modifier.height(12.dp))
    }
}
