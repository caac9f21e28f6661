/*
 * Suspends while the snackbar host shows the unfreeze error text unchanged.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

internal suspend fun showUnfreezeErrorSnackbar(
    snackbarHost: SnackbarHostState,
    err: String,
) {
    snackbarHost.showSnackbar(err)
}
