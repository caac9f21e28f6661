/*
 * Shows one fixed prompt in the snackbar, suspending until the snackbar is dismissed.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.SnackbarHostState

private suspend fun showSelectDateTimeSnackbar(
    snackbar: SnackbarHostState,
) {
    snackbar.showSnackbar("Сначала выберите дату и время")
}
