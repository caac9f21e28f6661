/*
 * Shows the label for the custom-expiry picker button: "Выбрать" (choose) while no timestamp is
 * stored, "Изменить" (change) once one is.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CustomExpiresButtonText(
    private val customExpiresAtState: MutableState<Long?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // A null timestamp means no custom expiry has been picked yet.
        Text(if (customExpiresAtState.value == null) "Выбрать" else "Изменить")
    }
}
