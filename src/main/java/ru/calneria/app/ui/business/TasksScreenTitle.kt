/*
 * Shows the screen heading, with the organization name after a fixed prefix.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun TasksScreenTitle(orgName: String) {
    Text("Задачи · $orgName")
}
