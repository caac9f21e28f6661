/*
 * Draws the bold "by status" heading as a lazy list item, styled the same as the status
 * distribution heading.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalyticsModuleKt4 {
    @Composable
    fun LazyItemScope.ByStatusTitle() {
        Text(
            text = "По статусам",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold
        )
    }
}
