package ru.calneria.app.ui.blogs.editor

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a snackbar saying the draft was saved when ok is true, otherwise a save-failure message.
 */
internal suspend fun showSaveResultSnackbar(snackbar: SnackbarHostState, ok: Boolean) {
    val msg =
        if (ok) {
            "Черновик сохранён"
        } else {
            "Не удалось сохранить"
        }
    snackbar.showSnackbar(msg)
}
