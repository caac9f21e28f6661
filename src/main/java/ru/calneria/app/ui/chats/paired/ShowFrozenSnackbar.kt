/*
 * Shows a fixed message that the paired chat was frozen and suspends until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

private suspend fun showFrozenSnackbar(snackbarHost: SnackbarHostState) {
    snackbarHost.showSnackbar("Парный заморожен")
}
