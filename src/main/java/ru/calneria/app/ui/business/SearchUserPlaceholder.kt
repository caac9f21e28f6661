/*
 * Keeps a composable that renders fixed Russian placeholder text for a user search.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SearchUserPlaceholder: @Composable () -> Unit = @Composable {
    Text("Поиск пользователя")
}
