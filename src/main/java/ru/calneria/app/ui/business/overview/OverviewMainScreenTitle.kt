/*
 * Shows the main overview screen title, with the organization name appended.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun OverviewMainScreenTitle(orgName: String) {
    Text("Обзор — $orgName")
}
