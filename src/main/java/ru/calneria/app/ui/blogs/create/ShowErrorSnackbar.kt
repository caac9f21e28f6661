/*
 * Shows msg in the snackbar; only a null msg, not an empty one, is replaced by a fixed fallback
 * text.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.SnackbarHostState

private suspend fun showErrorSnackbar(
    snackbar: SnackbarHostState,
    msg: String?,
) {
    snackbar.showSnackbar(msg ?: "Ошибка")
}
