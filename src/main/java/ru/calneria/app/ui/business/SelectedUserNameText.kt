/*
 * Shows the selected user's name; reading the state during composition makes the text recompose
 * whenever that name changes.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SelectedUserNameText(private val selectedUserName: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Text(getSelectedUserName(selectedUserName))
    }
}
