/*
 * Shows msg in a snackbar with a Russian error prefix, suspending until it is dismissed.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar("Ошибка: $msg")
}
