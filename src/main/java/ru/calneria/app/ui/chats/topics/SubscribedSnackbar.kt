/*
 * Shows a fixed Russian "subscribed" snackbar, suspending the caller until it is dismissed.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSubscribedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Подписано")
}
