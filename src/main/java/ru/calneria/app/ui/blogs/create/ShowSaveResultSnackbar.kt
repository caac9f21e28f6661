/*
 * Picks one of two fixed texts by ok and shows it; showSnackbar suspends until the snackbar is
 * dismissed.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.SnackbarHostState

private suspend fun showSaveResultSnackbar(
    snackbar: SnackbarHostState,
    ok: Boolean,
) {
    val s = if (ok) "Черновик сохранён" else "Не удалось сохранить"

    snackbar.showSnackbar(s)
}
