/*
 * Shows the given error text as a snackbar and suspends until it closes.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbarHost: SnackbarHostState, err: String) {
    snackbarHost.showSnackbar(err)
}
