/*
 * Renders a title made of a fixed Russian prefix followed by the organisation name.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class OrgNameTitle(private val orgName: String) {
    @Composable
    operator fun invoke() {
        Text(text = "Отклики · $orgName")
    }
}
