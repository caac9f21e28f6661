/*
 * Gives a button the fixed label text "PDF" and nothing else.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAnalyticsModuleKt18 {
    @Composable
    fun RowScope.PdfButtonContent() {
        Text(text = "PDF")
    }
}
