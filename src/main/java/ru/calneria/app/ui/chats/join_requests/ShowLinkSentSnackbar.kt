/*
 * Shows a fixed, hard-coded snackbar message, suspending until it is dismissed.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLinkSentSnackbar(snackbarHost: SnackbarHostState) {
    snackbarHost.showSnackbar("Ссылка отправлена в DM")
}
