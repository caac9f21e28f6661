/*
 * Shows a fixed confirmation snackbar and suspends until the snackbar is dismissed.
 */
package ru.calneria.app.ui.chats.invites

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLinkCopiedSnackbar(snackbarHost: SnackbarHostState) {
    snackbarHost.showSnackbar("Ссылка создана и скопирована")
}
