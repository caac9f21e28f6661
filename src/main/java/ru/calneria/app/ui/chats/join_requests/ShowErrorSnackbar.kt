/*
 * Shows the given error text in a snackbar, suspending until it is dismissed.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbarHost: SnackbarHostState, err: String) {
    snackbarHost.showSnackbar(err)
}
