/*
 * Shows the given error text unchanged as a snackbar and suspends until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

private suspend fun showErrorSnackbar(snackbarHost: SnackbarHostState, err: String) {
    snackbarHost.showSnackbar(err)
}
