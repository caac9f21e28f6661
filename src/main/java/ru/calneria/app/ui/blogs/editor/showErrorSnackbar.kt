/*
 * Shows msg in a snackbar, or a generic error text when null.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.material3.SnackbarHostState

internal suspend fun showErrorSnackbar(snackbar: SnackbarHostState, msg: String?) {
    snackbar.showSnackbar(msg ?: "Ошибка")
}
