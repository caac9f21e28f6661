/*
 * Menu entry label for adding to favorites, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuAddToFavoritesText: @Composable () -> Unit = {
    Text("В избранное")
}
