/*
 * Suspends while the snackbar host shows a fixed unfreeze success message.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUnfrozenSnackbar(snackbarHost: SnackbarHostState) {
    snackbarHost.showSnackbar("Парный разморожен")
}
