/*
 * Shows the passed error string unchanged in a snackbar and suspends until it is dismissed.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

private suspend fun showErrorSnackbarThird(snackbarHost: SnackbarHostState, err: String) {
    snackbarHost.showSnackbar(err)
}
