/*
 * Shows the entry screen title, with the organization name appended to a fixed prefix.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OverviewEntryScreenTitle(orgName: String) {
    Text("Режим обзора — $orgName")
}
