/*
 * Suspends while the snackbar host shows the given error text as-is.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPresetErrorSnackbar(
    snackbarHost: SnackbarHostState,
    err: String,
) {
    snackbarHost.showSnackbar(err)
}
