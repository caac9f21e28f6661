/*
 * Shows the given error text as is in a snackbar and suspends until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

private suspend fun showErrorSnackbarSecond(snackbarHost: SnackbarHostState, err: String) {
    snackbarHost.showSnackbar(err)
}
