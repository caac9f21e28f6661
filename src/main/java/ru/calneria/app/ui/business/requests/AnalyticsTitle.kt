/*
 * Shows the heading "Аналитика — " followed by the organisation name passed in.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AnalyticsTitle(private val orgName: String) {
    @Composable
    operator fun invoke() {
        Text("Аналитика — $orgName")
    }
}
