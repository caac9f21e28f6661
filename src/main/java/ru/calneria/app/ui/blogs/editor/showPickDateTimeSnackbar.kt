package ru.calneria.app.ui.blogs.editor

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends while a snackbar asks the user to pick date and time first.
 */
internal suspend fun showPickDateTimeSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Сначала выберите дату и время")
}
