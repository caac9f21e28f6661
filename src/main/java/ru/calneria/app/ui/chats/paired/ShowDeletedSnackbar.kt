/*
 * Shows a fixed deletion message as a snackbar and suspends until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

private suspend fun showDeletedSnackbar(snackbarHost: SnackbarHostState) {
    snackbarHost.showSnackbar("Парный удалён")
}
