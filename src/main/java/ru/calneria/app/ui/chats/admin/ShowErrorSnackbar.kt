/*
 * Shows the given error text in a snackbar, suspending the caller until it is dismissed.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.SnackbarHostState

private class ShowErrorSnackbar(
    private val snackbarHost: SnackbarHostState,
    private val err: String,
) {
    suspend operator fun invoke() {
        snackbarHost.showSnackbar(err)
    }
}
