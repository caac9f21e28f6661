/*
 * Supplies a pair of text buttons labelled CSV and PDF. Each click hands the captured coroutine
 * scope, organisation id and Android context to exportAnalytics, along with the lowercase format
 * string for that button.
 */
package ru.calneria.app.ui.business.requests

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class AnalyticsActions(
    private val scope: CoroutineScope,
    private val orgId: String,
    private val context: Context
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(onClick = { exportAnalytics(scope, orgId, context, "csv") }, content = { Text("CSV") })
        TextButton(onClick = { exportAnalytics(scope, orgId, context, "pdf") }, content = { Text("PDF") })
    }
}
